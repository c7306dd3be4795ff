/*
 * Stand-in for the support library's FileProvider (com.android.support:support-core-utils, which
 * no reachable registry serves): content URIs for the files under the <cache-path> roots of the
 * paths xml that the manifest names for the authority, and the provider that serves their type
 * and their bytes to the app that receives them.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String percorso = percorsoCanonico(file);
        // Takes the first matching root in map order, where the library picks the longest matching
        // root.
        for (Map.Entry<String, File> radice : radici(context, authority).entrySet()) {
            String base = percorsoCanonico(radice.getValue()) + File.separator;
            if (percorso.startsWith(base)) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(radice.getKey()).appendEncodedPath(Uri.encode(percorso.substring(base.length()), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + percorso);
    }

    /** Each <cache-path> of the authority's paths xml: its name and the folder it stands for. */
    private static Map<String, File> radici(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        Map<String, File> radici = new HashMap<>();
        XmlResourceParser xml = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
        try {
            for (int evento = xml.next(); evento != XmlPullParser.END_DOCUMENT; evento = xml.next()) {
                // Only <cache-path> is read here; the library also knows files-path, external-path
                // and other root tags.
                if (evento == XmlPullParser.START_TAG && "cache-path".equals(xml.getName())) {
                    String path = xml.getAttributeValue(null, "path");
                    radici.put(xml.getAttributeValue(null, "name"),
                            new File(context.getCacheDir(), path == null ? "" : path));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        } finally {
            xml.close();
        }
        return radici;
    }

    private static String percorsoCanonico(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    private File fileDi(Uri uri) {
        File radice = radici(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
        if (radice == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        // No check here that the canonical file stays inside its root, unlike the library, which
        // throws SecurityException then.
        return new File(radice, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String nome = fileDi(uri).getName();
        String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(nome.substring(nome.lastIndexOf('.') + 1));
        return tipo != null ? tipo : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, where the library opens it in
        // the mode asked for.
        return ParcelFileDescriptor.open(fileDi(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileDi(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
