/*
 * Renders a page that lists third-party dependencies and their license texts, read from a bundled
 * licenses.xml resource. readLicenses walks each dependency element. For each one it adds a table
 * row with the group and artifact id, the version and one badge per license. It also collects one
 * text card for each distinct license file. Each badge links to its card through an anchor id that
 * hash derives from the file name, so the badge and the card must hash the same string. Any
 * failure while building the content shows a one-line error text in place of the page body.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.license.LicenseValidationResult;

import j2html.TagCreator;
import j2html.tags.DomContent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.joox.JOOX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static j2html.TagCreator.*;

public class LicensesPage extends BasePage {

    private static final Logger LOG = LoggerFactory.getLogger(LicensesPage.class);


    public LicensesPage(I18N i18N, LicenseValidationResult licInfo, DAConnectionStatus status, DAServerState serverState) {
        super(i18N, licInfo, null, status, serverState);
    }

    @Override
    protected DomContent mainContainer() {

        // Catches every exception, including XML parsing and resource errors, so a broken licenses
        // resource gives an error message inside the page instead of a failed request; the cause
        // goes to the error log.
        try {
            return readLicenses();
        }catch (Exception e){
            LOG.error("Could not generate license table", e);
            return text("Could not generate license table.");
        }
    }
    @Override
    protected String titleText() {
        return i18N.format("webui.licenses.title");
    }


    private static DomContent readLicenses() throws Exception{

        // Holds the license file names that already have a card; several dependencies that share
        // one file produce a single card, but each dependency still gets its own badge.
        Set<String> licenseFiles = new HashSet<>();
        List<DomContent> licenseTexts = new ArrayList<>();
        List<DomContent> tableRows = new ArrayList<>();


        try(InputStream licensesXml = LicensesPage.class.getResourceAsStream("/de/fenreren/opcdaproxy/licenses/licenses.xml")){
            var doc = JOOX.$(licensesXml);
            for(var dependency : doc.find(JOOX.tag("dependency"))){
                var dep = JOOX.$(dependency);
                var artifactId = dep.find("artifactId").content();
                var groupId = dep.find("groupId").content();
                var version = dep.find("version").content();

               List<DomContent> artifactLicenses = new ArrayList<>();

                for(var license : dep.find("license")){
                    var lic = JOOX.$(license);
                    var file = lic.find("file").content();
                    var name = lic.find("name").content();
                    var url = lic.find("url").content();
                    // Only the first dependency that names a file decides that card's title and
                    // fallback URL; later mentions of the same file add just a badge.
                    if(!licenseFiles.contains(file)){
                        licenseFiles.add(file);
                        String licenseText;
                        // Any failure reading the text, including a missing resource that leaves
                        // the stream null, is logged as a warning, and the license URL is shown in
                        // place of the text.
                        try(InputStream licText = LicensesPage.class.getResourceAsStream("/de/fenreren/opcdaproxy/licenses/licenses/"+file)){
                            licenseText = new String(licText.readAllBytes(), StandardCharsets.UTF_8);
                        }catch (Exception e){
                            LOG.warn("Could not read license text file {}",file, e);
                            licenseText = url;
                        }
                        licenseTexts.add(makeLicenseTextCard(name,hash(file),licenseText, url));
                    }
                    // The badge href "#"+hash(file) matches the name attribute that
                    // makeLicenseTextCard sets on the card's anchor, so clicking the badge scrolls
                    // to the card.
                    artifactLicenses.add(a(span(attrs(".bg-secondary .badge .my-1"), name)).withHref("#"+hash(file)));
                }
                tableRows.add(tr(
                        td(groupId+":"+artifactId),
                        td(version),
                        td(TagCreator.each(artifactLicenses.stream()))
                ));
            }

        }

        return div(attrs(".col"),
                div(attrs(".card .shadow-sm .bg-white .m-3"),
                        div(attrs(".card-body"),
                                table(attrs(".table .table-sm .bg-white .m-3 .table-responsive .small"),
                                        thead(tr(
                                                th("artifact id").withScope("col"),
                                                th("version").withScope("col"),
                                                th("licenses").withScope("col")
                                        )),
                                        tbody(TagCreator.each(tableRows.stream()))
                                ).withStyle("white-space: normal !important; word-wrap: break-word !important;")
                        )) ,
                TagCreator.each(licenseTexts.stream())
    );
    }

    private static DomContent makeLicenseTextCard(String name, String href, String text, String url){
        return
                div(attrs(".card .bg-white .m-3"),
                    a(div(attrs(".card-header"),text(name.trim()))).attr("name", href),
                    div(attrs(".card-body"),
                            pre(attrs(".card-text"),text).withStyle("white-space: pre-wrap;"))
                );
    }

    /**
     * Returns the first 12 hex characters (48 bits) of the SHA-256 digest of the UTF-8 bytes. The
     * result is a short anchor id made only of 0-9 and a-f, whatever characters the file name
     * holds, and equal names always give equal ids. Every Java platform must provide SHA-256, so
     * the catch is not expected to run.
     */
    private static String hash(String content){
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            var hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).substring(0,12);
        }catch (NoSuchAlgorithmException e){
            throw new RuntimeException(e);
        }
    }
}
