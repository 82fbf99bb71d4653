/*
 * Holds the parameters of a CAM16 viewing environment and builds one default instance when the
 * class loads. The static block takes the white point, background luminance and XYZ-to-CAM16 RGB
 * matrix from AppHelpers. From these it derives the white's channel responses, the adaptation
 * factors rgbD, the luminance factor fl, the background terms n, z and nbb, and the achromatic
 * white response aw. The constructor only stores values, so any other instance must be given
 * already derived numbers.
 */
package app.tasks;

import app.AppHelpers;

public final class ViewingConditions
{
    public static final ViewingConditions DEFAULT;
    public final float aw;
    public final float c;
    public final float fl;
    public final float fLRoot;
    public final float n;
    public final float nbb;
    public final float nc;

    public final float ncb;
    public final float[] rgbD;
    public final float z;

    // Precomputes the default conditions from the white point and luminance that AppHelpers supplies
    static
    {
        float[] whitePoint = AppHelpers.D65_WHITE_POINT;
        float adaptingLuminance = (float) ((63.66197723675813D * AppHelpers.backgroundLuminance()) / 100.0D);
        float[][] matrix = AppHelpers.XYZ_TO_CAM16_RGB;
        float[] xyz = whitePoint;
        // Multiplies the white point by the matrix one row at a time, giving the white's red,
        // green and blue responses rW, gW and bW.
        float rW = xyz[0] * matrix[0][0] + xyz[1] * matrix[0][1] + xyz[2] * matrix[0][2];
        float gW = xyz[0] * matrix[1][0] + xyz[1] * matrix[1][1] + xyz[2] * matrix[1][2];
        float bW = xyz[0] * matrix[2][0] + xyz[1] * matrix[2][1] + xyz[2] * matrix[2][2];

        float surroundOffset;
        float surroundBase;
        // The condition compares two constants and is always true, so the first branch runs and c
        // = 0.100000046 + 0.59, about 0.69.
        if (1.0F >= 0.9)
        {
            surroundOffset = 0.100000046F;
            surroundBase = 0.59F;
        }
        else
        {
            surroundOffset = 0.12999998F;
            surroundBase = 0.525F;
        }
        float c = surroundOffset + surroundBase;
        float[] rgbD;
        {
            // The degree of adaptation d is clamped to [0, 1]. Each channel factor blends full
            // adaptation, d·100/W, with 1 − d, so d = 1 gives 100/rW and d = 0 gives 1.
            float d = 1.0F * (1.0F - 0.2777778F * (float) Math.exp((-adaptingLuminance - 42.0F) / 92.0F));
            if (d > 1.0F)
                d = 1.0F;
            else if (d < 0.0F)
                d = 0.0F;
            float rD = d * (100.0F / rW) + 1.0F - d;
            float gD = d * (100.0F / gW) + 1.0F - d;
            float bD = d * (100.0F / bW) + 1.0F - d;
            rgbD = new float[] { rD, gD, bD };
        }
        // k = 1/(5·La + 1). fl adds k⁴·La to a cube-root term weighted by (1 − k⁴)². Example: La =
        // 0 gives k = 1 and fl = 0.
        float k = 1.0F / (5.0F * adaptingLuminance + 1.0F);
        float k4 = k * k * k * k;
        float k4F = 1.0F - k4;
        float fl = k4 * adaptingLuminance + 0.1F * k4F * k4F * (float) Math.cbrt(adaptingLuminance * 5.0D);
        // n is the background luminance relative to the white point's Y. z and nbb are derived
        // from n, and ncb is set equal to nbb.
        float n = AppHelpers.backgroundLuminance() / whitePoint[1];
        float z = 1.48F + (float) Math.sqrt(n);
        float nbb = 0.725F / (float) Math.pow(n, 0.2D);
        float ncb = nbb;

        float[] rgbAFactors = new float[3];
        // Each adapted white channel is compressed as (fl·D·W/100)^0.42 before the 400·x/(x +
        // 27.13) response below.
        rgbAFactors[0] = (float) Math.pow((fl * rgbD[0] * rW) / 100.0D, 0.42D);
        rgbAFactors[1] = (float) Math.pow((fl * rgbD[1] * gW) / 100.0D, 0.42D);
        rgbAFactors[2] = (float) Math.pow((fl * rgbD[2] * bW) / 100.0D, 0.42D);

        // aw weights the red response by 2, green by 1 and blue by 0.05, then scales the sum by
        // nbb.
        float aw = (400.0F * rgbAFactors[0] / (rgbAFactors[0] + 27.13F) * 2.0F
                + 400.0F * rgbAFactors[1] / (rgbAFactors[1] + 27.13F)
                + 400.0F * rgbAFactors[2] / (rgbAFactors[2] + 27.13F) * 0.05F) * nbb;

        // The arguments follow the constructor's order, not the field order. nc is 1, and fLRoot
        // is fl raised to the power 0.25.
        DEFAULT = new ViewingConditions(n, aw, nbb, ncb, c, 1.0F, rgbD, fl, (float) Math.pow(fl, 0.25D), z);
    }

    public ViewingConditions(float n, float aw, float nbb, float ncb, float c, float nc, float[] rgbD, float fl, float fLRoot, float z)
    {
        this.n = n;
        this.aw = aw;
        this.nbb = nbb;
        this.ncb = ncb;
        this.c = c;
        this.nc = nc;
        this.rgbD = rgbD;
        this.fl = fl;
        this.fLRoot = fLRoot;
        this.z = z;
    }
}
