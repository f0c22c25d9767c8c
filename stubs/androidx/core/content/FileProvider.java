// Stand-in for androidx's FileProvider, which only Google's repository serves: just
// getUriForFile, building a content URI from the authority and the file's path.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Unlike androidx, checks no configured roots; path is absolute path.
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }
}
