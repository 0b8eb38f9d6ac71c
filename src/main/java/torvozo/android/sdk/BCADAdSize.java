/*
 * Ad sizes: the fixed 320x50 banner, or a custom size given separately.
 */
package torvozo.android.sdk;

public enum BCADAdSize {
	BCAD_SIZE_320x50,
	BCAD_SIZE_CUSTOM
}
