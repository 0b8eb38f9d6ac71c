/*
 * Kinds of ad a view can ask for: image or text.
 */
package torvozo.android.sdk;

public enum BCADAdType {
	BCAD_TYPE_IMAGE,
	BCAD_TYPE_TEXT
}
