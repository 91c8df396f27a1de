package cn.bribetec.base.store;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 类   名 ：FileUtils
 */

public class FileUtils {
    /**
     * Every overload without a Context argument uses this field, so setContext must run before any
     * of them.
     */
    public static Context appContext;

    /**
     * Reads the asset line by line and ends every line with "\n", including the last one. Any
     * line-ending style becomes "\n". Returns "" on any I/O failure.
     */
    public static String readAsset(Context context, String name) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(name), "UTF-8"));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null)
                buffer.append(line).append("\n");
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Reads the whole app-private file in one read, sized by available(). On any exception it
     * returns "" when bReturnStringIfFail is true and null otherwise.
     */
    public static String readFile(Context context, String fileName,
                                  boolean bReturnStringIfFail) {
        try (FileInputStream in = context.openFileInput(fileName)) {
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (bReturnStringIfFail) ? "" : null;
    }

    public static String readAsset(String name) {
        return readAsset(appContext, name);
    }

    public static String readFile(String fileName, boolean bReturnStringIfFail) {
        return readFile(appContext, fileName, bReturnStringIfFail);
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    //========================================================================
    // 写文件
    //========================================================================
    public static void writeFile(Context ctx, String filename, String content) {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try (FileOutputStream fos = ctx.openFileOutput(filename,
                Context.MODE_PRIVATE)) {
            // Encodes with the platform default charset, while readFile decodes as UTF-8.
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFile(String filename, String content) {
        writeFile(appContext, filename, content);
    }

    //========================================================================
    // 查看文件是否存在
    //========================================================================
    public static boolean fileExists(Context context, String fileName) {
        // A null context gives false instead of throwing. Names must match exactly, with case
        // counted.
        if (context != null) {
            String[] files = context.fileList();

            for (String value : files) {
                if (value.equals(fileName))
                    return true;
            }
        }

        return false;
    }

    public static boolean fileExists(String fileName) {
        return fileExists(appContext, fileName);
    }

    //========================================================================
    // 删除指定文件名的文件
    //========================================================================
    public static boolean deleteFile(String fileName) {
        // False when the file was absent or any exception occurred, including when setContext was
        // never called.
        boolean bDeleteSuccess = false;
        try {
            bDeleteSuccess = appContext.deleteFile(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bDeleteSuccess;
    }

}
