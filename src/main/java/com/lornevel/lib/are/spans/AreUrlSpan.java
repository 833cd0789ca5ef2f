package com.lornevel.lib.are.spans;

import android.text.style.URLSpan;

/**
 * A link in the editor's text; written out as &lt;a href&gt; and opened when tapped through
 * CustomMovementMethod.
 */
public class AreUrlSpan extends URLSpan {

    public AreUrlSpan(String url) {
        super(url);
    }
}
