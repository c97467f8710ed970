// Stand-in for GeckoLib's BakedGeoModel: a loaded model (the stand-in loads no geometry).
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
