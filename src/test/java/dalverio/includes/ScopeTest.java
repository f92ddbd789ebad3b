/*
 * Tests a JavaScript scope helper, DALVERIO.scope, by running the start script inside a Rhino
 * shell Global whose printed output goes into a byte buffer. Each test enters a Rhino context
 * before it runs and exits it afterwards. start writes the given sources to temporary files,
 * passes their paths as the shell's arguments and returns the printed text. scopes loads the start
 * with no files, parses a source with Rhino's own parser, and builds scope s for the script and f
 * for its first function, which eval then inspects as joined strings.
 */
package dalverio.includes;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.Main;

/** Runs the start, src/main/js/dalverio.js, as the Rhino shell does, and DALVERIO.scope through it. */
public class ScopeTest {

    /**
     * Gives each test a fresh directory, so the file names script0.js, script1.js never clash
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context cx;
    private Global global;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void enter() {
        // Binds the context to the current thread, and exit() must undo this on the same thread.
        cx = Main.shellContextFactory.enterContext();
        global = new Global(cx);
        // Autoflush is on, so everything printed reaches the buffer before start reads it.
        global.setOut(new PrintStream(out, true));
    }

    @After
    public void exit() {
        Context.exit();
    }

    /** Runs the start with the given script files in `arguments`; returns what it printed. */
    private String start(String... sources) throws Exception {
        Object[] files = new Object[sources.length];
        for (int i = 0; i < sources.length; i++) {
            File file = folder.newFile("script" + i + ".js");
            Files.write(file.toPath(), sources[i].getBytes(StandardCharsets.UTF_8));
            files[i] = file.getPath();
        }
        // Set before processFile, so the start script finds its file list; DONTENUM keeps it out
        // of enumerations of the global.
        global.defineProperty("arguments", cx.newArray(global, files), ScriptableObject.DONTENUM);
        Main.processFile(cx, global, "src/main/js/dalverio.js");
        // Removing the temporary root and separator shortens a printed path to a bare name such as
        // script0.js, whatever the folder or platform.
        return out.toString("UTF-8").replace(folder.getRoot().getPath() + File.separator, "");
    }

    /** Loads the start with no file, then builds the scope `s` of a script and `f` of its first function. */
    private void scopes(String source) throws Exception {
        // The start defines DALVERIO in the global, and the script below needs it before it can
        // build any scope.
        start();
        // The source is passed as a property, not spliced into the script text, so quotes in it
        // need no escaping.
        global.put("source", global, source);
        // transformTree yields the node whose symbols the scope reads; f stays null for a script
        // with no function, as with scopes("").
        eval("var env = new org.mozilla.javascript.CompilerEnvirons();"
                + "env.initFromContext(org.mozilla.javascript.Context.getCurrentContext());"
                + "var tree = new org.mozilla.javascript.IRFactory(env).transformTree("
                + "new org.mozilla.javascript.Parser(env).parse(source, 't', 1));"
                + "var s = new DALVERIO.scope(tree, null);"
                + "var f = tree.getFunctionCount() ? new DALVERIO.scope(tree.getFunctionNode(0), s) : null;");
    }

    private String eval(String js) {
        return Context.toString(cx.evaluateString(global, js, "test", 1, null));
    }

    @Test
    public void startWithNoFileLoadsTheInclude() throws Exception {
        assertEquals("", start());
        assertEquals("function function function function", eval("[typeof DALVERIO.scope,"
                + " typeof DALVERIO.scope.prototype.getNewName, typeof DALVERIO.scope.prototype.declareName,"
                + " typeof DALVERIO.scope.prototype.addRenamedRef].join(' ')"));
    }

    @Test
    public void startPrintsTheShortNamesOfEachScopeDepthFirst() throws Exception {
        // The function's short names continue after the script's a, b, c, so add starts at d, and
        // so does the anonymous function. Nested scopes are indented depth-first, and carriage
        // returns are dropped for Windows line ends.
        assertEquals("script0.js: total=a add=b twice=c thisCount=0 functionCount=2\n"
                + "  function add: first=d second=e sum=f helper=g thisCount=0 functionCount=1\n"
                + "    function helper: thisCount=1 functionCount=0\n"
                + "  function (anonymous): x=d thisCount=0 functionCount=0\n",
                start("var total = 0;\n"
                + "function add(first, second) { var sum = first + second; function helper() { return this.v; } }\n"
                + "var twice = function(x) { return x * 2; };\n").replace("\r", ""));
    }

    @Test
    public void constructorKeepsParametersAndNamesEverySymbolInOrder() throws Exception {
        scopes("var x; function fn(p, q) { var l; }");
        // Worked example: x=a and fn=b, then p, q, l get c, d, e; only the parameters count as
        // declared, so l reads undefined.
        assertEquals("a b | p,q | c d e | 1 1 undefined", eval("[s.names.x, s.names.fn, '|', f.args, '|',"
                + " f.names.p, f.names.q, f.names.l, '|', f.declaredNames.p, f.declaredNames.q, String(f.declaredNames.l)].join(' ')"));
    }

    @Test
    public void constructorCountsThisAndFunctionsInTheirOwnScopeOnly() throws Exception {
        // this.b and this.c count only in f. f's function count of 2 includes the function
        // expression, but only inner appears among the declared names.
        scopes("this.a; function outer() { this.b; this.c; function inner() {} var g = function() {}; }");
        assertEquals("1 1 this,outer | 2 2 this,inner", eval("[s.thisCount, s.functionCount,"
                + " Object.keys(s.declaredNames), '|', f.thisCount, f.functionCount, Object.keys(f.declaredNames)].join(' ')"));
    }

    @Test
    public void constructorGivesNoNamesToANodeWithoutSymbolTable() throws Exception {
        scopes("var x; function fn() { return 1; }");
        // fn has no symbols, yet its counter stands at 2, after the script's x and fn.
        assertEquals("0 2", eval("[Object.keys(f.names).length, f.nameCounter].join(' ')"));
    }

    @Test
    public void shortNamesGoOnFromZToAaAndNeverStartWithADigit() throws Exception {
        scopes("");
        // Counter 51 gives Z and 52 gives aa; counter 3285 gives Z9 and 3286 gives aaa.
        assertEquals("Z aa Z9 aaa", eval("s.nameCounter = 51; var r = [s.addRenamedRef('u'), s.addRenamedRef('v')];"
                + " s.nameCounter = 3285; r.concat(s.addRenamedRef('w'), s.addRenamedRef('x')).join(' ')"));
    }

    @Test
    public void getNewNameGivesTheShortNameOfADeclaredListedName() throws Exception {
        scopes("function fn(p) { var l; }");
        // l is listed but not declared, so it comes back as l unless includeNotDeclared is set,
        // which gives c.
        assertEquals("b l c", eval("[f.getNewName('p'), f.getNewName('l'), f.getNewName('l', true)].join(' ')"));
    }

    @Test
    public void getNewNameAsksTheParentsForNamesNotFoundHere() throws Exception {
        scopes("var x; function fn() { var l; }");
        // x is found in the parent as a; y is listed nowhere, so it is returned unchanged.
        assertEquals("a y", eval("[f.getNewName('x'), f.getNewName('y')].join(' ')"));
    }

    @Test
    public void getNewNameMakesAndDeclaresNewNamesForUnlistedNamesAndThis() throws Exception {
        scopes("function fn() {}");
        // The first call makes n declared with b, so a later plain call finds b; this gets c both
        // times.
        assertEquals("b b c c", eval("[f.getNewName('n', false, true), f.getNewName('n'),"
                + " f.getNewName('this'), f.getNewName('this')].join(' ')"));
    }

    @Test
    public void getNewNameGivesTheNameBackWithNoRename() throws Exception {
        scopes("function fn(p) {}");
        assertEquals("p this", eval("f.noRename = true; [f.getNewName('p'), f.getNewName('this', true, true)].join(' ')"));
    }

    @Test
    public void declareNameMakesAListedNameGiveItsShortName() throws Exception {
        scopes("function fn() { var l; }");
        // The same lookup gives l before declareName and b after it.
        assertEquals("l b", eval("var r = f.getNewName('l'); f.declareName('l'); [r, f.getNewName('l')].join(' ')"));
    }

    @Test
    public void addRenamedRefGivesAFreshShortName() throws Exception {
        scopes("function fn(p) {}");
        // addRenamedRef replaces p's b with the next name, c, which getNewName then returns.
        assertEquals("c c", eval("[f.addRenamedRef('p'), f.getNewName('p')].join(' ')"));
    }

    @Test
    public void functionsShowTheirOwnSource() throws Exception {
        start();
        // Compares only the first two lines of each function's source, joined with |.
        assertEquals("function (rhinoNode, parentScope) {|    this.node = rhinoNode;\n"
                + "function (name, includeNotDeclared, includeNotListed) {|    if (!this.noRename) {\n"
                + "function (name) {|    this.declaredNames[name] = 1;\n"
                + "function (name) {|    return this.names[name] = getNextName(this);\n",
                eval("var p = DALVERIO.scope.prototype, r = '';"
                + "[DALVERIO.scope, p.getNewName, p.declareName, p.addRenamedRef].forEach(function(fn) {"
                + " r += String(fn).trim().split('\\n').slice(0, 2).join('|') + '\\n'; }); r"));
    }
}
