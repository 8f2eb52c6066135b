/*
 * Holds a named string value with chainable setters and a NextItem link for chaining items;
 * IsValid needs a non-empty name and a non-null, possibly empty, string.
 */
package libs.warptec.Data;

import android.text.Html;

public class NamedString
{
	public String Name = null;
	public String String = null;
	
	public NamedString()
	{
		this.Name = null;
		this.String = null;
	}
	public NamedString(String name, String string)
	{
		this.Name = name;
		// Only this constructor strips HTML markup through Html.fromHtml; SetString stores the
		// text as given.
		this.String = android.text.Html.fromHtml(string).toString();
	}
	
	public NamedString SetName(String name)
	{
		this.Name = name;
		return(this);
	}
	public NamedString SetString(String string)
	{
		this.String = string;
		return(this); 
	}
	
	public String Name()
	{
		return(this.Name);
	}

	public String String()
	{
		return(this.String);
	}
	
	public boolean IsValid()
	{
		return(
					(this.Name!=null)			&&
					(this.Name.length()>0)		&&
					(this.String!=null)
					)
					?(true)
					:(false);
	}
	
	public NamedString NextItem = null;
}
