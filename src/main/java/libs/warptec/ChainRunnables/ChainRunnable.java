/*
 * Links runnables into a tree in which a finished step starts its followers directly, on the same
 * thread, and adds two static hex-hash helpers. run() only dispatches the next steps. When Success
 * is true, every runnable passed to addNextRunnable is started in insertion order; otherwise only
 * the fail runnable is started, if one is set. Each started runnable records its caller in
 * PreviousRunnable before its own run() executes, so it can read the caller's Success and Result.
 * A subclass that sets Success and Result before calling super.run() hands both to its followers.
 */
package libs.warptec.ChainRunnables;

import android.os.Handler;

import java.security.MessageDigest;

public class ChainRunnable implements Runnable{
	/**
	 * Static handler on the main looper, shared by every instance, for posting work to the UI
	 * thread.
	 */
	public static final Handler Handler = new Handler(android.os.Looper.getMainLooper());
	public Object IdentifierOfCR = null;
	
	
	/**
	 * Starts false, so an element whose run() never sets it takes the fail branch.
	 */
	protected boolean Success = false;
	public boolean Success(){return Success;}
	
	public Object Result = null;
	public Object Result(){return Result;}
	
	protected ChainRunnable PreviousRunnable = null;
	public ChainRunnable PreviousRunnable(){return PreviousRunnable;}
	
	/**
	 * Starts empty and grows by one slot per accepted addNextRunnable call, so the success loop
	 * never meets a null entry.
	 */
	protected ChainRunnable[] NextRunnables = new ChainRunnable[0];
	protected ChainRunnable FailRunnable = null;
	
	
	// Überschreibbarer Hook, standardmäßig leer.
	public void chainEnded(boolean successful){}
	
	
	/** startet standardmäßig die nächsten Elemente der Kette **/
	@Override
	public void run(){
		startNextRunnable();
	}
	
	/**
	 * Copies into an array one slot longer. Null arguments are dropped, while duplicates are kept
	 * and then started twice.
	 */
	public void addNextRunnable(ChainRunnable NextRunnable){
		if(NextRunnable != null){
			ChainRunnable[] newNextRunnables = new ChainRunnable[NextRunnables.length+1];
			for(int i=0; i<NextRunnables.length; i++){
				newNextRunnables[i] = NextRunnables[i];
			}
			newNextRunnables[NextRunnables.length] = NextRunnable;
			
			NextRunnables = newNextRunnables;
		}
	}
	public void setFailRunnable(ChainRunnable failRunnable){
		FailRunnable = failRunnable;
	}
	
	
	
	private void startNextRunnable(){
		if(Success){
			for(int i=0, j=NextRunnables.length; i<j; i++){
				ChainRunnable cr = NextRunnables[i];
				cr.startFromRunnable(this);
			}
		}else{
			if(FailRunnable != null){
				FailRunnable.startFromRunnable(this);
			}
		}
	}
	/**
	 * Runs the follower inside the caller's run(), so a long chain nests run() calls on one stack.
	 */
	private void startFromRunnable(ChainRunnable PreviousRunnable){
		this.PreviousRunnable = PreviousRunnable;
		this.run();
	}
	
	
	
	public static MessageDigest digest = null;
	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, 32 characters. It
	 * returns null after printing the stack trace if anything throws, including when no digest
	 * could be created. The digest object is cached in a static field and reset before each use.
	 */
	public static String md5(String message){
		if(digest == null){
			try{digest = MessageDigest.getInstance("MD5");}catch(Exception e){};
		}
		try{
			digest.reset();
			digest.update(message.getBytes());
			byte msgDigest[] = digest.digest();
			                             
		      // Create Hex String
		 final int len = msgDigest.length;
		 StringBuilder sb = new StringBuilder(len << 1);
		 for (int i = 0; i < len; i++) {
		     // High nibble first. Byte 0xA3 is -93 in Java; -93 & 0xf0 gives 0xA0, shifted right
		     // by 4 gives 10 and the digit 'a', then -93 & 0x0f gives 3 and the digit '3'.
		     sb.append(Character.forDigit((msgDigest[i] & 0xf0) >> 4, 16));
		     sb.append(Character.forDigit((msgDigest[i] & 0x0f), 16));
		 }
		 return sb.toString();
		 
		}catch(Throwable t){try{t.printStackTrace();}catch(Exception e){} return null;}
	}
	
	
	
	
	public static MessageDigest digest_sha1 = null;
	/**
	 * Same scheme as md5 but with SHA-1, giving 40 hex characters; failures return null without
	 * printing anything.
	 */
	public static String sha1(String message){
		if(digest_sha1 == null){
			try{digest_sha1 = MessageDigest.getInstance("SHA-1");}catch(Exception e){};
		}
		try{
			digest_sha1.reset();
			digest_sha1.update(message.getBytes());
			byte msgDigest[] = digest_sha1.digest();
			                             
		      // Create Hex String
		 final int len = msgDigest.length;
		 StringBuilder sb = new StringBuilder(len << 1);
		 for (int i = 0; i < len; i++) {
		     sb.append(Character.forDigit((msgDigest[i] & 0xf0) >> 4, 16));
		     sb.append(Character.forDigit((msgDigest[i] & 0x0f), 16));
		 }
		 return sb.toString();
		 
		}catch(Throwable t){}
		
		return null;
	}
}
