package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;
import androidx.renderscript.Type;

import app.render.scripts.PosterScript;

import java.util.concurrent.Callable;

/**
 * Scales the input bitmap and, if a radius is given, blurs it. It then runs PosterScript with the
 * supplied tables and returns a new ARGB_8888 bitmap at the scaled size. Each call creates and
 * destroys its own RenderScript context.
 */
public class BlurRenderTask implements Callable<Bitmap> {

    final RenderParams params;

    public BlurRenderTask(RenderParams params) {
        this.params = params;
    }

    @Override
    public Bitmap call() {

        Context context = params.getContextRef().get();
        Bitmap inputBitmap = params.getBitmap();
        float ratio = params.getScale();
        int levels = params.getSampleCount();
        float blurAmount = params.getBlurRadius();
        short[] namedColors = params.getShortData();
        float highlight = params.getGain();
        float shadow = params.getOffset();
        int type = params.getType();
        float[] tonalRange = params.getLumaCurve();
        float[] customTint = params.getRedCurve();
        float[] customTone = params.getGreenCurve();
        boolean invert = params.isInverted();
        int colorMode = params.getMode();
        boolean xOne = params.isMirrorX();
        boolean yOne = params.isMirrorY();
        float[] m_hue_range = params.getHueTable();
        float[] m_sat_range = params.getSatTable();
        float[] m_value_range = params.getValueTable();
        float[] blur_xy_radius = params.getBlurWeights();
        float[] m_matrix = params.getRangeTable();
        float[] color_cube_matrix = params.getMatrix();
        int look_up_table_size = params.getPassCount();
        float[] u_look_up_table_1 = params.getExtraA();
        float[] u_look_up_table_2 = params.getExtraB();
        float[] u_look_up_table_3 = params.getExtraC();

        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        // The scaled size is truncated: a width of 1000 with ratio 0.35 gives 350. A ratio that
        // truncates a side to 0 makes createScaledBitmap throw.
        int newWidth = (int) (width * ratio);
        int newHeight = (int) (height * ratio);

        Bitmap bitmap1 = Bitmap.createScaledBitmap(inputBitmap, newWidth, newHeight, true);
        Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(context);

        // The named colors allocation holds one 16-bit element per level flag.
        Type.Builder builder = new Type.Builder(rs, Element.I16(rs));
        builder.setX(namedColors.length);
        Type type1 = builder.create();

        Allocation mNamedColorsAllocation = Allocation.createTyped(rs, type1);
        mNamedColorsAllocation.copyFrom(namedColors);

        // Each table allocation here is sized by levels. Every array copied into one must match
        // that length.
        Allocation m_hue_range_allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        m_hue_range_allocation.copyFrom(m_hue_range);

        Allocation tonal_range_Allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        tonal_range_Allocation.copyFrom(tonalRange);

        Allocation m_sat_range_allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        m_sat_range_allocation.copyFrom(m_sat_range);

        Allocation m_value_range_allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        m_value_range_allocation.copyFrom(m_value_range);

        Allocation custom_tint_Allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        custom_tint_Allocation.copyFrom(customTint);

        Allocation blur_xy_radius_ds_allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        blur_xy_radius_ds_allocation.copyFrom(blur_xy_radius);

        Allocation m_matrix_Allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        m_matrix_Allocation.copyFrom(m_matrix);

        Allocation custom_tone_Allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        custom_tone_Allocation.copyFrom(customTone);

        Allocation color_cube_matrix_Allocation = Allocation.createSized(rs, Element.F32(rs), levels, Allocation.USAGE_SCRIPT);
        color_cube_matrix_Allocation.copyFrom(color_cube_matrix);

        Allocation u_lut_1_Allocation;
        Allocation u_lut_2_Allocation;
        Allocation u_lut_3_Allocation;

        // With a positive pass count, the three lookup tables use the lengths of their own arrays.
        // Otherwise each is bound to a single value of 128, so the script always has all three
        // allocations set.
        if (look_up_table_size > 0) {

            u_lut_1_Allocation = Allocation.createSized(rs, Element.F32(rs), u_look_up_table_1.length, Allocation.USAGE_SCRIPT);
            u_lut_1_Allocation.copyFrom(u_look_up_table_1);

            u_lut_2_Allocation = Allocation.createSized(rs, Element.F32(rs), u_look_up_table_2.length, Allocation.USAGE_SCRIPT);
            u_lut_2_Allocation.copyFrom(u_look_up_table_2);

            u_lut_3_Allocation = Allocation.createSized(rs, Element.F32(rs), u_look_up_table_3.length, Allocation.USAGE_SCRIPT);
            u_lut_3_Allocation.copyFrom(u_look_up_table_3);

        } else {

            float[] u_lut = new float[]{128f};

            u_lut_1_Allocation = Allocation.createSized(rs, Element.F32(rs), 1, Allocation.USAGE_SCRIPT);
            u_lut_1_Allocation.copyFrom(u_lut);

            u_lut_2_Allocation = Allocation.createSized(rs, Element.F32(rs), 1, Allocation.USAGE_SCRIPT);
            u_lut_2_Allocation.copyFrom(u_lut);

            u_lut_3_Allocation = Allocation.createSized(rs, Element.F32(rs), 1, Allocation.USAGE_SCRIPT);
            u_lut_3_Allocation.copyFrom(u_lut);

        }

        Allocation inputAllocation = Allocation.createFromBitmap(rs, bitmap1, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The blur target and the output share the input's type: the same dimensions and element.
        Allocation inputAllocation2 = Allocation.createTyped(rs, inputAllocation.getType());
        Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());

        // The blur runs only for a positive radius. ScriptIntrinsicBlur accepts radii up to 25 and
        // throws above that.
        if (blurAmount > 0f) {
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, inputAllocation.getElement());
            scriptIntrinsicBlur.setRadius(blurAmount);
            scriptIntrinsicBlur.setInput(inputAllocation);
            scriptIntrinsicBlur.forEach(inputAllocation2);
        }

        PosterScript mPosterScript = new PosterScript(rs);
        // This choice must match the one used for process(). inputAllocation2 holds data only when
        // the blur ran.
        if (blurAmount > 0f) {
            mPosterScript.setInput(inputAllocation2);
        } else {
            mPosterScript.setInput(inputAllocation);
        }
        mPosterScript.setNamedColors(mNamedColorsAllocation);
        mPosterScript.setHueRange(m_hue_range_allocation);
        mPosterScript.setTonalRange(tonal_range_Allocation);
        mPosterScript.setSatRange(m_sat_range_allocation);
        mPosterScript.setValueRange(m_value_range_allocation);
        mPosterScript.setCustomTint(custom_tint_Allocation);
        mPosterScript.setBlurRadii(blur_xy_radius_ds_allocation);
        mPosterScript.setRangeMatrix(m_matrix_Allocation);
        mPosterScript.setCustomTone(custom_tone_Allocation);
        mPosterScript.setColorCubeMatrix(color_cube_matrix_Allocation);
        mPosterScript.setLookUpTable1(u_lut_1_Allocation);
        mPosterScript.setLookUpTable2(u_lut_2_Allocation);
        mPosterScript.setLookUpTable3(u_lut_3_Allocation);
        // setup is called after every allocation is bound.
        mPosterScript.setup(levels, highlight, shadow, type, invert, colorMode, xOne, yOne, look_up_table_size);

        if (blurAmount > 0f) {
            mPosterScript.process(inputAllocation2, outputAllocation);
        } else {
            mPosterScript.process(inputAllocation, outputAllocation);
        }

        // The result bitmap was created at newWidth by newHeight, matching the allocation's size.
        outputAllocation.copyTo(resultBitmap);

        //clean up
        mPosterScript.destroy();

        // finish waits for queued script work before the context is destroyed.
        rs.finish();
        rs.destroy();

        return resultBitmap;
    }

}
