/*
 * Keeps export files in a graph_and_csv folder under the app's internal files directory and turns
 * them into content URIs through FileProvider with a fixed authority. clearDirectory is the only
 * method here that creates the folder, so it runs before createFile.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

class FileContentProvider
{
    private static String AUTHORITY = "kr.co.raldefen.dl429.file.provider";
    private static String DIRECTORY = "graph_and_csv";

    static void clearDirectory(Activity ctx){
        File dir = new File(ctx.getFilesDir(), DIRECTORY);

        // If the folder already exists, mkdir does nothing, and the loop then empties it.
        dir.mkdir();

        for(File f : dir.listFiles()) {
            f.delete();
        }
    }

    static File createFile(Activity ctx, String fileName){
        File dir = new File(ctx.getFilesDir(), DIRECTORY);
        File file = new File(dir, fileName);

        try {
            // If a file of that name already exists, createNewFile leaves it unchanged.
            file.createNewFile();
        } catch (Exception e) {
            // the file object is returned even if creation failed
        }

        return file;
    }

    static Uri getUri(Activity ctx, File file){
        // The authority must match a FileProvider declared for this app, otherwise getUriForFile
        // throws.
        return FileProvider.getUriForFile(ctx, AUTHORITY, file);
    }
}
