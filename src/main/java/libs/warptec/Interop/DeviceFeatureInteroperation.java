package libs.warptec.Interop;

/**
 * Reaches device features (camera, gallery) for an activity.
 */
public class DeviceFeatureInteroperation
{
}
