package so.kernel.client.skin;

/**
 * The default skin's anchor: its images (img/) and skin.properties are resources beside this
 * class.
 */
public class DefaultSkinHook {
}
