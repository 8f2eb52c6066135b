package libs.warptec.Interop;

/**
 * The screen's density bucket (mdpi, hdpi, xhdpi, ...), which names the folder of images made for
 * it.
 */
public class WScreen
{
	public static String ResolutionDependentUrlFragment = "mdpi";

	static String DensityBucket(int densityDpi)
	{
		if (densityDpi <= 120) return "ldpi";
		if (densityDpi <= 160) return "mdpi";
		if (densityDpi <= 240) return "hdpi";
		if (densityDpi <= 320) return "xhdpi";
		if (densityDpi <= 480) return "xxhdpi";
		return "xxxhdpi";
	}
}
