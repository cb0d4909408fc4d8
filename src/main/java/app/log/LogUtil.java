/*
 * Sends error-level logcat messages only while debugEnabled is true; it starts false, so logError
 * does nothing until a caller sets it.
 */
package app.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class LogUtil {
    
    public static boolean debugEnabled = false;
    
    // 日志根目录（SD卡）
    static {
        String logPath = Environment.getExternalStorageDirectory()
                .getPath() + File.separator + "isale" + File.separator + "log";
    }
    
    public static void logError(String tag,String msg){
        if(debugEnabled){
            Log.e(tag,msg);
        }
    }
}
