package tools;

/**
 * Text helpers for model files.
 */
public class GMLHelper {

	/**
	 * Writes &, < and > as &amp;, &lt; and &gt;, so a text lexes like a label's text in a model
	 * file.
	 */
	public static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
