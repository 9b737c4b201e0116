// Stands in for androidx.renderscript.ScriptIntrinsicBlur, which is not served: a separable Gaussian blur (sigma 0.4 r + 0.6, edges clamped) of each ARGB channel.
package androidx.renderscript;

public class ScriptIntrinsicBlur extends Script {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * Accepts any element and ignores rs and e, unlike the library, which rejects elements other
     * than U8 and U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    public void forEach(Allocation aout) {
        int w = input.getType().getX();
        int h = Math.max(input.getType().getY(), 1);
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] weights = new float[2 * r + 1];
        float sum = 0f;
        for (int i = -r; i <= r; i++) {
            weights[i + r] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += weights[i + r];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        int[] src = input.getArgb();
        float[] tmp = new float[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float[] acc = new float[4];
                for (int i = -r; i <= r; i++) {
                    int p = src[y * w + Math.min(Math.max(x + i, 0), w - 1)];
                    addChannels(acc, p, weights[i + r]);
                }
                System.arraycopy(acc, 0, tmp, (y * w + x) * 4, 4);
            }
        }
        int[] dst = aout.getArgb();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float[] acc = new float[4];
                for (int i = -r; i <= r; i++) {
                    int o = (Math.min(Math.max(y + i, 0), h - 1) * w + x) * 4;
                    for (int c = 0; c < 4; c++) {
                        acc[c] += tmp[o + c] * weights[i + r];
                    }
                }
                dst[y * w + x] = (clamp(acc[0]) << 24) | (clamp(acc[1]) << 16) | (clamp(acc[2]) << 8) | clamp(acc[3]);
            }
        }
    }

    private static void addChannels(float[] acc, int p, float weight) {
        acc[0] += ((p >>> 24) & 0xff) * weight;
        acc[1] += ((p >> 16) & 0xff) * weight;
        acc[2] += ((p >> 8) & 0xff) * weight;
        acc[3] += (p & 0xff) * weight;
    }

    private static int clamp(float v) {
        return Math.min(Math.max(Math.round(v), 0), 255);
    }
}
