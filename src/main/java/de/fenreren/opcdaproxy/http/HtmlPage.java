/*
 * A page that can be rendered as a j2html tree, which HTTPService.html serializes.
 */
package de.fenreren.opcdaproxy.http;

import j2html.tags.DomContent;

public interface HtmlPage {
    DomContent outerHtml();
}
