/*
 * Writes the chain's data to a file whose name is md5 of the URL. The data is this runnable's
 * Result if set, or else the previous Result, either a String turned into bytes or a byte array.
 * With FileInCache the file is a private application file. Otherwise it goes to a temp folder on
 * mounted external storage, or else to the application cache directory. Result ends as the bytes
 * written, and Success is true only when the write finished.
 */
package libs.warptec.ChainRunnables;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class CRWriteCache extends ChainRunnable {
    public static MessageDigest digest = null;

    private Context c = null;
    private String Url = null;
    private String CacheFile = null;
    private boolean FileInCache = false;

    public CRWriteCache( Context context, String url ) {
        Url = url;
        c = context;
    }

    public CRWriteCache( Context context, String url, boolean fileInCache ) {
        Url = url;
        c = context;
        FileInCache = fileInCache;
    }

    public void run() {
        Success = false;
        try {
            // A String is converted with getBytes, which uses the platform default charset.
            if( this.Result == null )
                this.Result = ( (String) PreviousRunnable.Result ).getBytes();
        } catch( Throwable e ) {
        }
        try {
            if( this.Result == null )
                this.Result = (byte[]) PreviousRunnable.Result;
        } catch( Throwable e ) {
        }
        // Turns a String already in this Result into bytes. If Result is already a byte array, the
        // cast throws and is ignored.
        try {
            if( this.Result != null )
                Result = ( (String) Result ).getBytes();
        } catch( Throwable e ) {
        }
        if( FileInCache ) {
            // Write to a private file of the application.
            if( Result != null ) {
                OutputStream os = null;
                try {
                    // MODE_PRIVATE replaces any existing file of the same name, so each URL keeps
                    // only its latest content.
                    os = new BufferedOutputStream( c.openFileOutput( md5( Url ), Context.MODE_PRIVATE ) );
                    os.write( (byte[]) Result );
                    Success = true;
                } catch( Exception e ) {
                }
                // If opening the file failed, os is null, and the resulting exception is caught.
                try {
                    os.close();
                } catch( Exception e ) {
                }
            }
        } else {
            // Write to external storage when mounted, otherwise to the application cache dir.
            if( this.Result != null ) {
                String cacheDir = null;
                String state = Environment.getExternalStorageState();
                if( Environment.MEDIA_MOUNTED.equals( state ) ) {
                    // Files are stored under the external storage root in "/temp". mkdirs creates
                    // the folder if needed.
                    cacheDir = Environment.getExternalStorageDirectory() + "/temp";
                    File test = new File( cacheDir );
                    test.mkdirs();

                    CacheFile = cacheDir + "/" + md5( Url );
                } else {
                    File _cacheDir = c.getApplicationContext().getCacheDir();
                    try {
                        cacheDir = _cacheDir.getAbsolutePath();
                    } catch( Throwable e ) {
                    }
                    CacheFile = cacheDir + "/" + md5( Url );
                }

                OutputStream os = null;
                try {
                    File file = new File( CacheFile );
                    if( !file.exists() )
                        file.createNewFile();
                    // FileOutputStream truncates an existing file, so stale cached content is
                    // replaced.
                    os = new FileOutputStream( CacheFile );
                    os.write( (byte[]) Result );
                    Success = true;
                } catch( Throwable e ) {
                    e.printStackTrace();
                }
                try {
                    os.close();
                } catch( Throwable e ) {
                }
            }
        }
        super.run();
    }
}
