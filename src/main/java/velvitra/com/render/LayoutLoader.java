/*
 * Finds a saved JSON layout whose file name is derived from a URI path and applies it. call()
 * turns the path into a file name, looks for an exact match in the layouts directory under the
 * app's files dir, and passes it to readLayout. readLayout parses it with Gson into
 * SketchSettings, writes the values to the myAppPrefs preferences, updates the scene info's zooms,
 * layers and order and the host's palette, and hands back six values that call copies into the
 * LayoutResult. Errors in either method are caught, leaving defaults or partly filled data.
 */
package velvitra.com.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import velvitra.com.ImageCacheFragment;
import velvitra.com.PointPair;
import velvitra.com.SceneInfo;
import velvitra.com.SketchSettings;
import velvitra.com.ZoomState;
import velvitra.com.palette.PaletteColor;

/**
 * Loads the saved layout for a URI. It copies the stored settings into shared preferences, the
 * scene info and the host, and returns a LayoutResult with the values the caller needs. It is a
 * Callable so it can be submitted to an executor.
 */
public class LayoutLoader implements Callable<LayoutResult> {

    /**
     * Resolved from the weak reference once, in the constructor, and held strongly from then on;
     * it is null if the context was already collected.
     */
    private final Context context;
    private final Uri uri;
    private final SceneInfo sceneInfo;
    private final ImageCacheFragment host;

    public LayoutLoader(LoadRequest request) {
        context = request.getContextRef().get();
        uri = request.getUri();
        sceneInfo = request.getSceneInfo();
        host = request.getHost();
    }

    /**
     * Any exception is caught, so callers always get a LayoutData; fields not reached keep 0, null
     * or false, and any preference or scene changes made before the failure stay applied.
     */
    private LayoutData readLayout(File layoutsDirectory, String label) {

        final File file = new File(layoutsDirectory, label);

        ZoomState zoomState1 = new ZoomState();
        PointF point1 = new PointF();

        ZoomState zoomState2 = new ZoomState();
        PointF point2 = new PointF();

        LayoutData data = new LayoutData();

        Gson gson = new Gson();

        // The reader is closed however the try ends.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {

            // Gson returns null for an empty file, and the next getter then throws
            // NullPointerException, which the catch below absorbs.
            SketchSettings settings = gson.fromJson(br, SketchSettings.class);

            float fHeight = settings.getFrameHeight();
            float fWidth = settings.getFrameWidth();
            // Width over height, e.g. 30 by 20 gives 1.5; a zero height gives infinity or NaN
            // rather than an exception.
            data.aspectRatio = fWidth / fHeight;

            String unit = settings.getTitle();

            // Getter names do not match the keys their values are written to, e.g. getColor feeds
            // p-layout_image_scale and getHue feeds p-layout_view_resolution; change a getter and
            // its key together.
            int image_scale = settings.getColor();
            data.imageScale = image_scale;

            float view_resolution = settings.getHue();
            float view_resolution2 = settings.getBrightness();
            point1.x = settings.getStartCenterX();
            point1.y = settings.getStartCenterY();

            // The result's view resolution and the start zoom come from getBrightness, while the
            // value stored under p-layout_view_resolution comes from getHue.
            data.viewResolution = view_resolution2;
            // canvasSize is the same PointF object later passed as the start zoom centre.
            data.canvasSize = point1;

            int max_size = settings.getMaxSize();
            int blur_depth = settings.getStepCount();
            int color_type = settings.getPageIndex();
            float tint_luminance = settings.getShadows();
            float tone_luminance = settings.getHighlights();
            float c_tint_luminance = settings.getTemperature();
            float c_tone_luminance = settings.getCustomToneLuminance();
            float c_hue = settings.getSharpness();
            float c_sat = settings.getBlur();
            int tintbar_index = settings.getIterations();
            int tonebar_index = settings.getRadius();
            int point_size = settings.getInset();
            int facet_size = settings.getOutset();
            int color_zones = settings.getDepth();
            int value_range = settings.getDensity();
            int hue_range = settings.getThickness();
            int sat_range = settings.getPadding();
            int render_passes = settings.getLayerIndex();
            String style = settings.getPhotoStyle();
            String color_source = settings.getSketchNote();
            int poster_brush_size = settings.getCanvasWidth();

            float offsetX = settings.getOffsetX();
            float offsetY = settings.getOffsetY();
            float zoom_level = settings.getZoomLevel();
            int color_index = settings.getColorIndex();

            ArrayList<PointPair> layers = settings.getPointPairs();

            ArrayList<PaletteColor> mPalette = settings.getFilters();

            data.rotation = settings.getCanvasRotation();

            int grid_rows = settings.getBrushSize();
            int grid_cols = settings.getTopMargin();
            int grid_major_line_color = settings.getLeftMargin();
            int grid_minor_line_color = settings.getBottomMargin();
            int grid_major_line_width = settings.getRightMargin();
            int grid_minor_line_width = settings.getCropLeft();
            int grid_alpha = settings.getCropTop();
            float grid_saturation = settings.getStrokeWidth();
            float grid_value = settings.getStrokeSoftness();
            boolean grid_show_minor = settings.isSnapToGrid();
            data.imageLocked = settings.isSymmetric();

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("p-canvas_f_height", fHeight);
            editor.putFloat("p-canvas_f_width", fWidth);
            editor.putString("p-canvas_unit", unit);
            editor.putInt("p-layout_image_scale", image_scale);
            editor.putFloat("p-layout_view_resolution", view_resolution);
            editor.putFloat("p-rotation", data.rotation);
            editor.putInt("p-notan-levels", max_size);
            editor.putInt("p-notan-blur-index", blur_depth);
            editor.putInt("p-notan-color-type", color_type);
            editor.putFloat("p-notan-tint-luminance", tint_luminance);
            editor.putFloat("p-notan-tone-luminance", tone_luminance);
            editor.putFloat("p-custom-tint-luminance", c_tint_luminance);
            editor.putFloat("p-custom-tone-luminance", c_tone_luminance);
            editor.putFloat("p-custom-hue", c_hue);
            editor.putFloat("p-custom-sat", c_sat);
            editor.putInt("p-notan-tintbar-index", tintbar_index);
            editor.putInt("p-notan-tonebar-index", tonebar_index);
            editor.putInt("p-point_size", point_size);
            editor.putInt("p-facet_size", facet_size);
            editor.putInt("p-color_zones", color_zones);
            editor.putInt("p-value_range", value_range);
            editor.putInt("p-hue_range", hue_range);
            editor.putInt("p-sat_range", sat_range);
            editor.putInt("p-render_passes", render_passes);
            editor.putString("p-photo_style", style);
            editor.putString("p-color_source", color_source);
            editor.putInt("p-poster_brush_size", poster_brush_size);
            editor.putInt("p-grid-rows", grid_rows);
            editor.putInt("p-grid-cols", grid_cols);
            editor.putInt("p-grid-major-line-color", grid_major_line_color);
            editor.putInt("p-grid-minor-line-color", grid_minor_line_color);
            editor.putInt("p-grid-major-line-width", grid_major_line_width);
            editor.putInt("p-grid-minor-line-width", grid_minor_line_width);
            editor.putInt("p-grid-alpha", grid_alpha);
            editor.putFloat("p-grid-saturation", grid_saturation);
            editor.putFloat("p-grid-value", grid_value);
            editor.putBoolean("p-grid-show-minor", grid_show_minor);
            editor.putBoolean("p-image-locked", data.imageLocked);
            editor.apply();

            zoomState1.setZoom(view_resolution2);
            zoomState1.setCenter(point1);

            zoomState2.setZoom(zoom_level);

            point2.x = offsetX;
            point2.y = offsetY;
            zoomState2.setCenter(point2);

            // The start zoom is applied only when both center coordinates exceed 0.001. A zero or
            // default center leaves the scene info's start zoom unchanged.
            if (point1.x > 0.001f && point1.y > 0.001f) {
                sceneInfo.setStartZoom(zoomState1);

            }
            // The end zoom, built from the saved zoom level and offset, follows the same rule; a
            // coordinate at or below 0.001 keeps the current end zoom.
            if (point2.x > 0.001f && point2.y > 0.001f) {
                sceneInfo.setEndZoom(zoomState2);
            }

            // Layers and order are set together, and only when the saved file has a layer list.
            if (layers != null) {
                sceneInfo.setLayers(layers);
                sceneInfo.setOrder(color_index);
            }

            // A missing palette leaves the host's items as they were.
            if (mPalette != null) {
                host.setItems(mPalette);
            }

        } catch (Exception e) {
            // The failure is only printed; data goes back with whatever fields were set before it.
            e.printStackTrace();

        }

        return data;
    }

    @Override
    public LayoutResult call() {
        PointF point = new PointF(0.5f, 0.5f);
        // Defaults in constructor order: no resolution, image scale 1, view resolution 1, canvas
        // centre (0.5, 0.5), aspect ratio 1, rotation 0, unlocked.
        LayoutResult layoutResult = new LayoutResult(false, 1, 1f, point, 1f, 0f, false);

        // A null URI returns null rather than the defaults, so callers must handle both.
        if (uri == null) {
            return null;
        }

        String path = uri.getPath();
        if (path != null) {
            // Every character outside letters, digits, dot and hyphen becomes an underscore, then
            // leading underscores are stripped, e.g. /external/images/media/42 becomes
            // external_images_media_42.
            path = path.replaceAll("[^a-zA-Z0-9.\\-]", "_");
        }
        if (path != null) {
            path = path.replaceAll("^_+", "");
        }
        // A result under five characters is rebuilt from the absolute path, which for a relative
        // path adds the working directory; an absolute path gives the same short result again.
        if (path != null && path.length() < 5) {
            path = new File(uri.getPath()).getAbsolutePath()
                    .replaceAll("[^a-zA-Z0-9.\\-]", "_")
                    .replaceAll("^_+", "");
        }
        // No path, or still too short: the defaults are returned, and no label is given to the
        // scene info.
        if (path == null || path.length() < 5) {
            return layoutResult;
        }
        // The file name is the cleaned path plus .json, e.g. external_images_media_42.json.
        String shortName = path + ".json";
        // The label is given to the scene info before the lookup, so it is set even when no layout
        // file exists.
        sceneInfo.setLabel(shortName);
        File dir = new File(context.getFilesDir(), "layouts");

        try {
            // listFiles returns null when the directory does not exist, which takes the else
            // branch.
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    String label = file.getName();
                    // The match is exact and case-sensitive; the loop stops at the first hit.
                    if (label.equals(shortName)) {

                        LayoutData data = readLayout(dir, label);

                        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // These run whether or not readLayout parsed the file, so a failed parse
                        // still marks a resolution and copies LayoutData's 0 and null values,
                        // including a null canvas size.
                        editor.putBoolean("p-has_layout_resolution", true);
                        editor.apply();

                        layoutResult.setHasResolution(true);
                        layoutResult.setViewResolution(data.viewResolution);
                        layoutResult.setCanvasSize(data.canvasSize);
                        layoutResult.setAspectRatio(data.aspectRatio);
                        layoutResult.setRotation(data.rotation);
                        layoutResult.setImageScale(data.imageScale);
                        layoutResult.setImageLocked(data.imageLocked);

                        break;
                    }
                }
            } else {
                layoutResult.setHasResolution(false);
            }
        } catch (Exception e) {
        }

        return layoutResult;
    }

    /**
     * Carries readLayout's values back to call; fields keep their Java defaults until set.
     */
    private static class LayoutData {
        float viewResolution;
        PointF canvasSize;
        float aspectRatio;
        float rotation;
        int imageScale;
        boolean imageLocked;
    }

}
