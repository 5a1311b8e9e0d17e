// Replaces ResearchStack's ResourcePathManager (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the app's documents in its assets by type and name: type 0 html, 1 json, 2 pdf, 3 video,
 * at "folder/name.extension".
 */
public abstract class ResourcePathManager {
    private static ResourcePathManager instance;

    private final Map<String, Resource> resources = new HashMap<>();

    public static ResourcePathManager getInstance() {
        return instance;
    }

    static void init(ResourcePathManager manager) {
        instance = manager;
    }

    public void addResource(String name, Resource resource) {
        resources.put(name, resource);
    }

    /** The resource added under this name, or null. */
    public Resource getResource(String name) {
        return resources.get(name);
    }

    public String generatePath(int type, String name) {
        return getFileExtension(type) + "/" + name + "." + getFileExtension(type);
    }

    public String getFileExtension(int type) {
        switch (type) {
            case Resource.TYPE_HTML:
                return "html";
            case Resource.TYPE_JSON:
                return "json";
            case Resource.TYPE_PDF:
                return "pdf";
            case Resource.TYPE_MP4:
                return "mp4";
            default:
                throw new IllegalArgumentException("Unknown resource type " + type);
        }
    }

    /** The text of an asset file, or null when it cannot be read. */
    public static String getResourceAsString(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** One asset: its type, folder and name, and for json the class it is read into. */
    public static class Resource {
        public static final int TYPE_HTML = 0;
        public static final int TYPE_JSON = 1;
        public static final int TYPE_PDF = 2;
        public static final int TYPE_MP4 = 3;

        private final int type;
        private final String path;
        private final String name;
        private final Class<?> clazz;

        public Resource(int type, String path, String name) {
            this(type, path, name, null);
        }

        public Resource(int type, String path, String name, Class<?> clazz) {
            this.type = type;
            this.path = path;
            this.name = name;
            this.clazz = clazz;
        }

        public int getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return name;
        }

        /** The asset's path, as the registered manager makes it. */
        public String getRelativePath() {
            return getInstance().generatePath(type, name);
        }

        /** A URL of the asset that a web view can load. */
        public String getAbsolutePath() {
            return "file:///android_asset/" + getRelativePath();
        }

        /** Reads a json asset into the class given to the constructor; null when it cannot be read. */
        public <T> T create(Context context) {
            return create(context, new Gson());
        }

        @SuppressWarnings("unchecked")
        public <T> T create(Context context, Gson gson) {
            String json = getResourceAsString(context, getRelativePath());
            return json == null ? null : (T) gson.fromJson(json, clazz);
        }
    }
}
