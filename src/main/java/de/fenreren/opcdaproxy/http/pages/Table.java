package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.da.DAHelper;
import de.fenreren.opcdaproxy.da.DAServerInfo;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.http.util.JsonTool;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import j2html.tags.DomContent;
import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.TableTag;
import j2html.tags.specialized.TbodyTag;
import j2html.tags.specialized.TrTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static j2html.TagCreator.*;

/**
 * This class creates the overview table with the values and tags.
 */
@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class Table {

    private final I18N i18N;
    private final Tree tree;
    private final Map<Identifiers, IntermediateResult> values;
    /**
     * Filled as a side effect of folder() and Value(); dataArray() reads it, so rows must be
     * built before the scripts are.
     */
    private final List<String> ids = new ArrayList<>();

    private final DAServerInfo daServerInfo;

    /**
     * Creates the overview table.
     *
     * @param i18N         The {@link I18N} to use.
     * @param tree         The {@link Tree} to be displayed.
     * @param values       The map of current values.
     * @param daServerInfo DAServer information
     */
    Table(I18N i18N, Tree tree, Map<Identifiers, IntermediateResult> values, DAServerInfo daServerInfo) {
        this.i18N = i18N;
        this.tree = tree;
        this.values = values;
        this.daServerInfo = daServerInfo;
    }

    /**
     * The table itself.
     *
     * @return A {@link DomContent} using DIV and TABLE.
     */
    protected DomContent TableOverview() {
        // Four header columns; the empty-branch row spans all four with colspan 4.
        TableTag overviewTable = table(thead(
                        tr(
                                th(i18N.format("webui.table.head.path")).withScope("col").withClasses("col-md-5"),
                                th(i18N.format("webui.table.head.canontype")).withScope("col").withClasses("col-sm-auto"),
                                th(i18N.format("webui.table.head.value")).withScope("col"),
                                th(i18N.format("webui.table.head.type")).withScope("col").withClasses("col-sm-auto")
                        )
                ))
                .attr("data-toggle", "table")
                .attr("data-search", "true")
                .attr("data-show-columns", "false")
                .attr("data-toolbar", "#toolbar")
                .withClasses("table", "bg-white");

        overviewTable.with(toolbar());

        TbodyTag table = tbody();
        // Must run before pageScripts(), which turns the ids collected here into the JS map. Level
        // 1 gives the top rows no indent.
        subTreeDOM(table, this.tree, 1, new ArrayList<>());
        DivTag treeContainer = div().withId("treeContainer").withClasses("shadow-sm", "bg-white", "border", "p-3", "mt-3").with(overviewTable.with(table));
        return div(treeContainer, pageScripts());
    }

    private DivTag toolbar() {
        return div().withId("toolbar").with(span(text(daServerInfo.name())).withClasses("navbar-brand"), br(), span(text(daServerInfo.vendorInfo())).withClasses("blockquote-footer"));
    }

    /**
     * Looks for leafs and branches in the referenced {@link Tree}. If a leaf is found, a data row is created. If a
     * branch is found, a folder row is created. After that, the search continues on that branch and each found branch
     * iterates recursive until the end of the whole tree.
     *
     * @param table         A TBODY element. Each row will be added to this element.
     * @param tree          The {@link Tree} to be processed.
     * @param lvl           The integer value to indicate the currently processed level. Used for indent offset.
     * @param targetClasses List of classes to append to the found elements. Used for collapsing.
     */
    private void subTreeDOM(TbodyTag table, Tree tree, int lvl, List<String> targetClasses) {
        // Leaves of a branch come before its sub-branches, so items sit directly under their
        // folder row.
        for (OPCDAItem leaf : tree.nodes()) {
            // Each leaf gets its own copy, so nothing done to the list later changes rows already
            // built.
            table.with(Value(leaf, lvl, new ArrayList<>(targetClasses)));
        }

        // A placeholder row only for a branch with neither leaves nor sub-branches. It carries the
        // ancestor classes, so it folds away with its parent.
        if (tree.nodes().isEmpty() && tree.branches().isEmpty()) {
            table.with(tr()
                    .with(td(
                            div(
                                    rawHtml(whiteSpaceOffset(lvl - 1)),
                                    span(i18N.format("webui.table.row.empty"))
                            ).withClasses("text-center", "fw-light")
                    ).withColspan("4")).withClasses("collapse", "multi-collapse").withClasses(targetClasses.toArray(String[]::new)));
        }

        for (Tree subtree : tree.branches()) {
            // Copy per sub-branch: folder() appends this folder's id, which only that sub-branch's
            // rows may carry, not its siblings.
            List<String> childClasses = new ArrayList<>(targetClasses);
            table.with(folder(subtree, lvl, childClasses));
            // Uses the list after folder() has appended the folder id, so every descendant row
            // gets that id as a class for show() and hide().
            subTreeDOM(table, subtree, lvl + 1, childClasses);
        }
    }

    /**
     * This method creates a table row element for each found branch.
     *
     * @param tree          The {@link Tree} to process.
     * @param lvl           The integer value to indicate the currently processed level. Used for indent offset.
     * @param targetClasses List of classes to append to the found elements. Used for collapsing.
     * @return A {@link TrTag} element with the folder as content.
     */
    private TrTag folder(Tree tree, int lvl, List<String> targetClasses) {
        // Level 1 gives no indent; each deeper level adds four non-breaking spaces.
        String offset = whiteSpaceOffset(lvl - 1);
        // Example: ".root.Plant" becomes ".Plant", then "Plant".
        String path = tree.path().replace(".root", "");
        if (path.startsWith(".")) {
            // replaceFirst takes a regex, where "." matches any character; the check above makes
            // that first character the dot.
            path = path.replaceFirst(".", "");
        }
        // The expander starts hidden and the collapser shown. The "_showBtn" and "_hideBtn" ids
        // are what show() and hide() toggle.
        DomContent expander = a().attr("onClick=show('f" + DAHelper.tagKeyToHtmlId(tree.path() + tree.name()) + "')").withId("f" + DAHelper.tagKeyToHtmlId(tree.path() + tree.name()) + "_showBtn").withStyle("display:none;cursor: pointer").with(rawHtml("""
                <svg xmlns="http://www.w3.org/2000/svg" width="16" height="16" fill="currentColor" class="bi bi-caret-right-fill" viewBox="0 0 16 16">
                  <path d="m12.14 8.753-5.482 4.796c-.646.566-1.658.106-1.658-.753V3.204a1 1 0 0 1 1.659-.753l5.48 4.796a1 1 0 0 1 0 1.506z"/>
                </svg>"""));

        DomContent collapser = a().attr("onClick=hide('f" + DAHelper.tagKeyToHtmlId(tree.path() + tree.name()) + "')").withId("f" + DAHelper.tagKeyToHtmlId(tree.path() + tree.name()) + "_hideBtn").withStyle("cursor: pointer").with(rawHtml("""
                <svg xmlns="http://www.w3.org/2000/svg" width="16" height="16" fill="currentColor" class="bi bi-caret-down-fill" viewBox="0 0 16 16">
                  <path d="M7.247 11.14 2.451 5.658C1.885 5.013 2.345 4 3.204 4h9.592a1 1 0 0 1 .753 1.659l-4.796 5.48a1 1 0 0 1-1.506 0z"/>
                </svg>"""));

        // The row takes only its ancestors' classes. Its own id is appended to the list after this
        // line, so the folder row is not hidden together with its own children.
        TrTag tr = tr().with(td(div(rawHtml(offset), text(path), expander, collapser, span(tree.name()).withStyle("font-weight: bold;"))), td(i18N.format("webui.table.row.folder")), td(""), td("")).withClasses("collapse").withClasses(targetClasses.toArray(String[]::new)).withId("f" + DAHelper.tagKeyToHtmlId(tree.path() + tree.name()));
        targetClasses.add("f" + DAHelper.tagKeyToHtmlId(tree.path() + tree.name()));
        ids.add("f" + DAHelper.tagKeyToHtmlId(tree.path() + tree.name()));

        return tr;
    }

    /**
     * This method creates a table row element for each found leaf.
     *
     * @param leaf          The {@link OPCDAItem} to process.
     * @param lvl           The integer value to indicate the currently processed level. Used for indent offset.
     * @param targetClasses List of classes to append to the found elements. Used for collapsing.
     * @return A {@link TrTag} element with the value as content.
     */
    private TrTag Value(OPCDAItem leaf, int lvl, List<String> targetClasses) {
        String offset = whiteSpaceOffset(lvl - 1);
        // An unknown identifier falls back to NODE_NOT_FOUND; a null value still renders as an
        // "unavailable" badge on red.
        IntermediateValue value = values.getOrDefault(leaf.identifier(), IntermediateResult.NODE_NOT_FOUND()).value();
        //find last .
        int dotIndex = leaf.identifier().daItemID().lastIndexOf('.');
        // Example: "A.B.C" gives 4, so the shown prefix is "A.B."; an ID without a dot gives its
        // full length, so the whole ID is the prefix.
        dotIndex = dotIndex == -1 ? leaf.identifier().daItemID().length() : dotIndex + 1;

        // Leaf row ids use the UUID; the value and type cells reuse it with "v" and "t" prefixes,
        // which update() looks up.
        ids.add("f" + DAHelper.tagKeyToHtmlId(leaf.identifier().UUID()));

        // Never flagged when no value is present; otherwise both the canonical type and the array
        // flag must match.
        boolean typeMismatch = value != null && !leaf.typeMatches(value);

        return tr().with(
                td(div(
                        rawHtml(offset),
                        text((lvl == 1) ? "" : leaf.identifier().daItemID().substring(0, dotIndex)),
                        span(leaf.displayName()).withStyle("font-weight: bold;")
                )),
                td(leaf.canonicalType() + (leaf.isArray() ? i18N.format("mapping.type.array.suffix") : "")),
                td(
                        (value == null ? span("unavailable").withClasses("badge", "bg-danger") : text(value.toString()))
                ).withClasses("w-50", "bg-opacity-25", ((value != null) ?
                        switch(value.status().severity()){
                            // A switch expression over the enum with no default, so a new severity
                            // constant will not compile until it is handled here.
                            case GOOD -> "bg-success";
                            case BAD -> "bg-danger";
                            case UNCERTAIN -> "bg-warning";
                        }
                        : "bg-danger"
                )).attr("title", value != null ? value.status().description() : "")
                        .withId("v" + DAHelper.tagKeyToHtmlId(leaf.identifier().UUID())),
                td(
                        value == null ? "" : value.typeToString()
                ).withId("t" + DAHelper.tagKeyToHtmlId(leaf.identifier().UUID()))
                        .withClasses("bg-opacity-25", typeMismatch ? "bg-warning" : null)
                        .withCondTitle(typeMismatch, i18N.format("webui.table.row.typemismatch"))
        ).withClasses("collapse", "multi-collapse").withClasses(targetClasses.toArray(String[]::new)).withId("f" + DAHelper.tagKeyToHtmlId(leaf.identifier().UUID()));
    }

    /**
     * This method creates the scripts and data needed for the page.
     *
     * @return A DomContent with every data point.
     */
    private DomContent pageScripts() {
        // update() polls "/min" every 5000 ms and finds cells by "v"+id and "t"+id, so those
        // prefixes must match the ones set in Value(). show() and hide() find descendant rows by
        // the folder id used as a class. show() marks a row open in the ids map when it has
        // exactly one class more than the folder row.
        return div(
                script("i18nMap = " + JsonTool.json(Map.of(
                        "webui.table.row.typemismatch", i18N.format("webui.table.row.typemismatch")
                )) + ";"),
                script("""
                        document.body.addEventListener("ConnectionChanged", function(evt){
                             location.reload();
                        })
                        function show(id){
                            let collection = document.getElementsByClassName(id);
                            for(let e of collection){
                                if(e.classList.length-document.getElementById(id).classList.length==1){
                                    ids.set(e.id,true);
                                }
                                if(ids.get(e.id)){
                                    e.style.display = "table-row";
                                }
                            }
                            document.getElementById(id+"_hideBtn").style.display="initial";
                            document.getElementById(id+"_showBtn").style.display="none";
                        };
                        function hide(id){
                            let collection = document.getElementsByClassName(id);
                            for(let e of collection){
                                e.style.display = "none";
                                if(e.classList.length-document.getElementById(id).classList.length==1){
                                    ids.set(e.id,false);
                                }
                            }
                            document.getElementById(id+"_showBtn").style.display="initial";
                            document.getElementById(id+"_hideBtn").style.display="none";
                        };
                        function update(){
                               fetch('/min')
                                    .then( response => {
                                       return  response.json();
                                    })
                                    .then( json => {
                                       for(x of json){
                                           let id = x["id"];
                                           let element = document.getElementById("v"+id);
                                           if(element != null){
                                               //Update Value
                                               if(x["value"] == null) {


                                                   var mspan = document.createElement('span');
                                                   mspan.replaceChildren("unavailable");
                                                   mspan.classList.add("badge", "bg-danger");
                                                   element.replaceChildren(mspan);
                                               } else {
                                                   element.replaceChildren(x["value"]);
                                               }

                                               element.classList.remove("bg-success");
                                               element.classList.remove("bg-warning");
                                               element.classList.remove("bg-danger");
                                               if(x["severity"] == "BAD") {
                                                    element.classList.add("bg-danger");
                                               } else if(x["severity"] == "UNCERTAIN") {
                                                    element.classList.add("bg-warning");
                                               } else if(x["severity"] == "GOOD") {
                                                    element.classList.add("bg-success");
                                               }
                                               element.setAttribute("title", x["status"]);

                                               //Update Type
                                               let typeElement = document.getElementById("t"+id);
                                               if(typeElement != null){
                                                    typeElement.replaceChildren(x["type"]);
                                                    typeElement.classList.remove("bg-warning");
                                                    if(x["typeMissMatch"]){
                                                        typeElement.classList.add("bg-warning");
                                                        typeElement.title = i18nMap["webui.table.row.typemismatch"];
                                                    }
                                               }

                                           }
                                       }
                                    })
                                    .catch(function(error){
                                       console.error(error);
                                    });
                        }
                        setInterval(update,5000);
                        """),
                script(dataArray())
        );
    }

    /**
     * This just creates the data structure as JS map holding the ids for all found rows.
     * This is needed to track every added row. __Background__: It is not possible to set the styling property for
     * every element individually. Because of that every element is hidden ({@code style="display: none"
     * }) by default and only shown if the element in the map is set to {@code
     * true}.
     *
     * @return A JS map as string.
     */
    private String dataArray() {
        // Without this early return, deleteCharAt would remove the "[" instead of a trailing
        // comma.
        if (ids.isEmpty()) {
            return "const ids = new Map();";
        }
        // Example: ids f1 and f2 give "const ids = new Map([['f1', true],['f2', true]]);". Every
        // row starts marked open.
        StringBuilder sb = new StringBuilder();
        sb.append("const ids = new Map([");
        for (String id : ids) {
            sb.append(String.format("['%s', true],", id));
        }
        // Drops the comma after the last entry.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]);");
        return sb.toString();
    }

    /**
     * Returns four "&#160;" per level. Used for indentation in table.
     *
     * @param l The number of indentation levels.
     * @return A String with {@code 4 * l} times "&#160;".
     */
    private String whiteSpaceOffset(int l) {
        // String.repeat throws on a negative count. Callers pass lvl - 1 with lvl starting at 1,
        // so l is never below 0. Example: l = 2 gives eight entities.
        return "&#160;&#160;&#160;&#160;".repeat(l);
    }
}
