/*
 * Builds, inside a Rhino script, a JavaScript constructor DALVERIO.scope whose instances record
 * which names an AST node declares and which short replacement name each one gets. One Java class
 * plays every function of the script: functionId picks the static body that call runs, and the
 * metadata getters answer per id. main runs the body closure, which defines preProcess and
 * getNextName in its activation and attaches Scope and the prototype methods getNewName,
 * declareName and addRenamedRef to DALVERIO. Replacement names come from a nameCounter that each
 * scope copies from its parent at construction, and getNewName falls back up the parent chain. The
 * global DALVERIO must already be an object when the script runs.
 */
package dalverio.includes;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

public class scope extends NativeFunction implements Script {

    /**
     * Ids that select which function body an instance runs; 0 (the default) is the top-level
     * script itself, and every switch below maps unknown ids to that script case.
     */
    private static final int
    Id_closure = 1,
    Id_preProcess = 2,
    Id_Scope = 3,
    Id_getNextName = 4,
    Id_getNewName = 5,
    Id_declareName = 6,
    Id_addRenamedRef = 7;

    // Flags for ScriptRuntime.propIncrDecr: no flag is a pre-increment, Node.POST_FLAG a post-increment.
    private static final int PRE_INCREMENT = 0;
    private static final int POST_INCREMENT = Node.POST_FLAG;

    /**
     * Fixed at construction and read by every dispatching getter; it never changes afterwards.
     */
    private int functionId;
    /**
     * Every function created by main or closure gets the top-level script instance stored here.
     */
    private scope definingScript;

    /**
     * Creates the function object for one id with the given parent scope; any id without its own
     * case, including 0, goes through initClosure, and every init method runs the same
     * initScriptFunction call.
     */
    public scope(Scriptable scope, Context cx, int id) {
    	super();
        this.functionId = id;
    	switch (id) {
	        case Id_preProcess:
	            initPreProcess(cx, scope);
	            return; 
	        case Id_Scope:
	            initScope(cx, scope);
	            return; 
	        case Id_getNextName:
	            initGetNextName(cx, scope);
	            return; 
	        case Id_getNewName:
	            initGetNewName(cx, scope);
	            return; 
	        case Id_declareName:
	            initDeclareName(cx, scope);
	            return; 
	        case Id_addRenamedRef:
	            initAddRenamedRef(cx, scope);
	            return; 
	        default:
	            initClosure(cx, scope);
	            return; 
    	}
    }

    /**
     * Instance for the top-level script, used by main(String[]) and by Rhino when the class is
     * loaded as a Script.
     */
    public scope() {
    	this.functionId = 0;
    }

    /**
     * Lets the script run from the command line through Rhino's OptRuntime.main, passing the
     * command-line arguments to the script.
     */
    public static void main(String[] args) {
        OptRuntime.main(new scope(), args);
    }

    /**
     * Running the script is a call with the given scope serving as both scope and this, and no
     * arguments.
     */
    public final Object exec(Context cx, Scriptable scope) {
        return this.call(cx, scope, scope, null);
    }

    /**
     * Single entry point for every function of the script: Rhino invokes call for each JavaScript
     * call, and the functionId switch routes it to the matching static body.
     */
    public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // When no top-level call is active yet, doTopCall sets one up and calls back into this
        // method, so the dispatch below always runs inside a top call.
        if (!ScriptRuntime.hasTopCall(cx)) {
            return ScriptRuntime.doTopCall(this, cx, scope, thisObj, args);
        }
        // Each body receives this instance as self so it can reach its parent scope and parameter
        // count.
        switch (this.functionId) {
            case Id_closure: return closure(this, cx, scope, thisObj, args);
            case Id_preProcess: return preProcess(this, cx, scope, thisObj, args);
            case Id_Scope: return Scope(this, cx, scope, thisObj, args);
            case Id_getNextName: return getNextName(this, cx, scope, thisObj, args);
            case Id_getNewName: return getNewName(this, cx, scope, thisObj, args);
            case Id_declareName: return declareName(this, cx, scope, thisObj, args);
            case Id_addRenamedRef: return addRenamedRef(this, cx, scope, thisObj, args);
            default: return main(this, cx, scope, thisObj, args);
        }
    }

    /**
     * Every function of this script reports JavaScript language version 1.6.
     */
    public int getLanguageVersion() { return Context.VERSION_1_6; }


    /**
     * Every id, including the script itself, reports an empty function name.
     */
    public String getFunctionName() {
        switch(this.functionId) {
            case Id_closure: return "";
            case Id_preProcess: return "";
            case Id_Scope: return "";
            case Id_getNextName: return "";
            case Id_getNewName: return "";
            case Id_declareName: return "";
            case Id_addRenamedRef: return "";
            default: return "";
        }
    }

    /**
     * Declared parameter counts; the bodies pad shorter argument arrays up to this length, so
     * missing arguments read as undefined.
     */
    public int getParamCount() {
        switch (this.functionId) {
            case Id_closure: return 0;
            case Id_preProcess: return 3;
            case Id_Scope: return 2;
            case Id_getNextName: return 1;
            case Id_getNewName: return 3;
            case Id_declareName: return 1;
            case Id_addRenamedRef: return 1;
            default: return 0;
        }
    }

    /**
     * Parameters plus local variables per function; getNewName's three and declareName's and
     * addRenamedRef's one are parameters only, while the others also count locals.
     */
    public int getParamAndVarCount() {
        switch (this.functionId) {
            case Id_closure: return 4;
            case Id_preProcess: return 5;
            case Id_Scope: return 5;
            case Id_getNextName: return 4;
            case Id_getNewName: return 3;
            case Id_declareName: return 1;
            case Id_addRenamedRef: return 1;
            default: return 0;
        }
    }

    /**
     * Index 0 of each function lands in the default branch, so the default name is the first
     * parameter or variable; declareName and addRenamedRef have only index 0, and the script
     * itself has no names and returns null.
     */
    public String getParamOrVarName(int index) {
        switch (this.functionId) {
            case Id_closure: {
                switch (index) {
                    case 1: return "nameChars";
                    case 2: return "nameCharsLength";
                    case 3: return "getNextName";
                    default: return "preProcess";
                }
            }
            case Id_preProcess: {
                switch (index) {
                    case 1: return "node";
                    case 2: return "names";
                    case 3: return "child";
                    case 4: return "name";
                    default: return "scope";
                }
            }
            case Id_Scope: {
                switch (index) {
                    case 1: return "parentScope";
                    case 2: return "iter";
                    case 3: return "paramCount";
                    case 4: return "symbol";
                    default: return "rhinoNode";
                }
            }
            case Id_getNextName: {
                switch (index) {
                    case 1: return "name";
                    case 2: return "number";
                    case 3: return "mod";
                    default: return "scope";
                }
            }
            case Id_getNewName: {
                switch (index) {
                    case 1: return "includeNotDeclared";
                    case 2: return "includeNotListed";
                    default: return "name";
                }
            }
            case Id_declareName: return "name";
            case Id_addRenamedRef: return "name";
        }
        return null;
    }

    /**
     * No parameter or variable of any function is declared const, whatever the index.
     */
    public boolean getParamOrVarConst(int index) {
        switch (this.functionId) {
            case Id_closure: {
                switch (index) {
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    default: return false;
                }
            }
            case Id_preProcess: {
                switch (index) {
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return false;
                    default: return false;
                }
            }
            case Id_Scope: {
                switch (index) {
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return false;
                    default: return false;
                }
            }
            case Id_getNextName: {
                switch (index) {
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    default: return false;
                }
            }
            case Id_getNewName: {
                switch (index) {
                    case 1: return false;
                    case 2: return false;
                    default: return false;
                }
            }
            case Id_declareName: return false;
            case Id_addRenamedRef: return false;
        }
        return false;
    }

    /**
     * Each function reports its own slice of ENCODED_SOURCE by fixed start and end indices, and
     * the script reports nearly the whole string; the ranges must move together with the string.
     */
    public String getEncodedSource() {
        switch (this.functionId) {
            case Id_closure: return ENCODED_SOURCE.substring(2, 2160);
            case Id_preProcess: return ENCODED_SOURCE.substring(22, 401);
            case Id_Scope: return ENCODED_SOURCE.substring(423, 1064);
            case Id_getNextName: return ENCODED_SOURCE.substring(1214, 1587);
            case Id_getNewName: return ENCODED_SOURCE.substring(1634, 1964);
            case Id_declareName: return ENCODED_SOURCE.substring(2012, 2056);
            case Id_addRenamedRef: return ENCODED_SOURCE.substring(2106, 2156);
            default: return ENCODED_SOURCE.substring(0, 2166);
        }
    }

    /**
     * Runs the top level: initialize the script, build the closure function, and call it at once.
     */
    private static Object main(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Script initialization must happen before the closure is created, so declarations are set
        // up in the top scope first.
        ScriptRuntime.initScript(self, thisObj, cx, scope, false);
        // The whole script is one immediately invoked function.
        scope body = new scope(scope, cx, Id_closure);
        // The closure copies this link onto each function it creates, so all of them point back to
        // this script.
        body.definingScript = self;
        // Calls the closure with no arguments; getValueFunctionAndThis stores the this object that
        // lastStoredScriptable then reads back, so the two calls must stay adjacent.
        return OptRuntime.call0(ScriptRuntime.getValueFunctionAndThis(body, cx),
                ScriptRuntime.lastStoredScriptable(cx), cx, scope);
    }

    /**
     * Body of the script's single wrapper function: all helpers live in its activation, so the
     * functions created here use that activation as their parent scope and find nameChars,
     * nameCharsLength, getNextName and preProcess by name.
     */
    private static Object closure(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // A fresh activation object per call holds the closure's local variables; entering it
        // makes it the current activation until the finally block leaves it.
        Scriptable activation = ScriptRuntime.createFunctionActivation(self, self.getParentScope(), args);
        ScriptRuntime.enterActivationFunction(cx, activation);
        try {
            // The binding target is resolved before the function object is built, and setName then
            // assigns through that target.
            Scriptable preProcessTarget = ScriptRuntime.bind(cx, activation, "preProcess");
            scope preProcessFunction = new scope(activation, cx, Id_preProcess);
            preProcessFunction.definingScript = self.definingScript;
            ScriptRuntime.setName(preProcessTarget, preProcessFunction, cx, activation, "preProcess");
            // DALVERIO is looked up by name; if it is not defined, this lookup throws and nothing
            // after it is set up.
            Object packager = ScriptRuntime.name(cx, activation, "DALVERIO");
            scope scopeFunction = new scope(activation, cx, Id_Scope);
            scopeFunction.definingScript = self.definingScript;
            // DALVERIO.scope must be assigned before the prototype assignments below, because each
            // of them reads DALVERIO.scope.prototype afresh.
            ScriptRuntime.setObjectProp(packager, "scope", scopeFunction, cx);
            // Splitting the 62-character alphabet on "" gives an array of single characters:
            // indices 0 to 25 are a to z, 26 to 51 are A to Z, and 52 to 61 are the digits 0 to 9.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "nameChars"),
                    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789",
                    "split", cx, activation), ScriptRuntime.lastStoredScriptable(cx), "", cx,
                    activation), cx, activation, "nameChars");
            // nameCharsLength is 62, the base used by getNextName.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "nameCharsLength"),
                    ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, activation, "nameChars"), "length",
                    cx, activation), cx, activation, "nameCharsLength");
            // getNextName is a local of the activation rather than a prototype method, so scope
            // objects call it by name and pass themselves as the argument.
            Scriptable getNextNameTarget = ScriptRuntime.bind(cx, activation, "getNextName");
            scope getNextNameFunction = new scope(activation, cx, Id_getNextName);
            getNextNameFunction.definingScript = self.definingScript;
            ScriptRuntime.setName(getNextNameTarget, getNextNameFunction, cx, activation, "getNextName");
            scope getNewNameFunction = new scope(activation, cx, Id_getNewName);
            getNewNameFunction.definingScript = self.definingScript;
            // The three methods share one prototype, so every object built by DALVERIO.scope sees
            // getNewName, declareName and addRenamedRef.
            ScriptRuntime.setObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    activation, "DALVERIO"), "scope", cx, activation), "prototype", cx, activation), "getNewName",
                    getNewNameFunction, cx);
            scope declareNameFunction = new scope(activation, cx, Id_declareName);
            declareNameFunction.definingScript = self.definingScript;
            ScriptRuntime.setObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    activation, "DALVERIO"), "scope", cx, activation), "prototype", cx, activation), "declareName",
                    declareNameFunction, cx);
            scope addRenamedRefFunction = new scope(activation, cx, Id_addRenamedRef);
            addRenamedRefFunction.definingScript = self.definingScript;
            ScriptRuntime.setObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    activation, "DALVERIO"), "scope", cx, activation), "prototype", cx, activation), "addRenamedRef",
                    addRenamedRefFunction, cx);
            // The closure's own result is undefined, which main passes back as the script's
            // result.
            return Undefined.instance;
        } finally {
            // Leaving the activation in finally keeps the context consistent even when a lookup
            // such as DALVERIO throws.
            ScriptRuntime.exitActivationFunction(cx);
        }
    }
    /**
     * Same initScriptFunction setup as every other id.
     */
    private final void initClosure(Context cx, Scriptable scope) {
        this.initScriptFunction(cx, scope);
    }
    /**
     * Walks the children of node depth-first through getFirstChild and getNext, counting this
     * references in thisCount and function nodes in functionCount on the scope object in the first
     * argument; it does not descend into function nodes.
     */
    private static Object preProcess(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Scriptable parent = self.getParentScope();
        // Missing arguments are padded to undefined; Scope passes only two, so names is undefined
        // there and is also what this returns.
        if (args.length < self.getParamCount()) {
            args = ScriptRuntime.padArguments(args, self.getParamCount());
        }
        
        Object owner = args[0];
        Object node = args[1];
        Object names = args[2];
        // The loop stops at the first child that is falsy, which is how the end of the sibling
        // list is detected.
        for (Object child = OptRuntime.callProp0(node, "getFirstChild", cx, parent); ScriptRuntime.toBoolean(child);
                child = OptRuntime.callProp0(child, "getNext", cx, parent)) {
            Object type = OptRuntime.callProp0(child, "getType", cx, parent);
            // Types are compared with loose equality against the global Token's THIS and FUNCTION
            // values.
            if (!ScriptRuntime.shallowEq(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, parent, "Token"),
                    "THIS", cx, parent), type)) {
                if (!ScriptRuntime.shallowEq(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, parent,
                        "Token"), "FUNCTION", cx, parent), type)) {
                    // Any other node type is searched recursively with the same scope object, so
                    // counts from nested expressions add to the same scope.
                    OptRuntime.callName(new Object[] {owner, child, names}, "preProcess", cx, parent);
                } else {
                    // A function node is counted, and its name is converted to a JavaScript string
                    // so that an empty name can be told apart by its length.
                    ScriptRuntime.propIncrDecr(owner, "functionCount", cx, POST_INCREMENT);
                    Object name = OptRuntime.callName(new Object[] {OptRuntime.callProp0(child, "getString", cx,
                            parent)}, "String", cx, parent);
                    Object length = ScriptRuntime.getObjectProp(name, "length", cx, parent);
                    // Named functions are declared in the enclosing scope.
                    if (ScriptRuntime.cmp_LT(OptRuntime.zeroObj, length)) {
                        // For example, a function node whose getString gives "f" sets
                        // declaredNames.f to 1 on the enclosing scope, while an anonymous one with
                        // length 0 declares nothing.
                        ScriptRuntime.setObjectElem(ScriptRuntime.getObjectProp(owner, "declaredNames", cx,
                                parent), name, OptRuntime.oneObj, cx);
                    }
                }
            } else {
                // Each this node found outside nested functions adds one to the scope's thisCount.
                ScriptRuntime.propIncrDecr(owner, "thisCount", cx, POST_INCREMENT);
            }
        }
        // Returns the third argument unchanged.
        return names;
    }
    private final void initPreProcess(Context cx, Scriptable scope) {
        this.initScriptFunction(cx, scope);
    }
    /**
     * Constructor body for DALVERIO.scope: sets up the new object's name tables and counters for
     * rhinoNode, gives every symbol in the node's symbol table a generated name, then runs
     * preProcess over the node.
     */
    private static Object Scope(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Scriptable parent = self.getParentScope();
        if (args.length < self.getParamCount()) {
            args = ScriptRuntime.padArguments(args, self.getParamCount());
        }
        
        Object rhinoNode = args[0];
        Object parentScope = args[1];
        // node and parent are stored first; parent is later used by getNewName to fall back up the
        // chain.
        ScriptRuntime.setObjectProp(thisObj, "node", rhinoNode, cx);
        ScriptRuntime.setObjectProp(thisObj, "parent", parentScope, cx);
        ScriptRuntime.setObjectProp(thisObj, "args",
                OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, cx, parent), cx);
        ScriptRuntime.setObjectProp(thisObj, "names",
                ScriptRuntime.newObjectLiteral(ScriptRuntime.emptyArgs, ScriptRuntime.emptyArgs, new int[0], cx,
                parent), cx);
        // declaredNames starts with this already declared, so getNewName("this") can find it even
        // before any this node is counted.
        ScriptRuntime.setObjectProp(thisObj, "declaredNames",
                ScriptRuntime.newObjectLiteral(new Object[] {"this"}, new Object[] {OptRuntime.oneObj}, new int[] {0},
                cx, parent), cx);
        // The counters must start at 0 because preProcess increments them after this setup.
        ScriptRuntime.setObjectProp(thisObj, "thisCount", OptRuntime.zeroObj, cx);
        ScriptRuntime.setObjectProp(thisObj, "functionCount", OptRuntime.zeroObj, cx);
        ScriptRuntime.setObjectProp(thisObj, "noRename", Boolean.FALSE, cx);
        ScriptRuntime.setObjectProp(thisObj, "newNames",
                ScriptRuntime.newObjectLiteral(ScriptRuntime.emptyArgs, ScriptRuntime.emptyArgs, new int[0], cx,
                parent), cx);
        // A nested scope continues the name counter of its parent.
        ScriptRuntime.setObjectProp(thisObj, "nameCounter",
                ScriptRuntime.toBoolean(parentScope) ? ScriptRuntime.getObjectProp(parentScope, "nameCounter", cx, parent)
                : OptRuntime.zeroObj, cx);
        // Nodes without a symbol table skip the renaming loop but are still walked by preProcess.
        Object symbolTable = ScriptRuntime.getObjectProp(rhinoNode, "symbolTable", cx, parent);
        if (symbolTable != null && symbolTable != Undefined.instance) {
            Object iter = OptRuntime.callProp0(OptRuntime.callProp0(ScriptRuntime.getObjectProp(rhinoNode, "symbolTable",
                    cx, parent), "keySet", cx, parent), "iterator", cx, parent);
            // paramCount bounds how many leading symbols become parameters, compared against the
            // growing args array.
            Object paramCount = OptRuntime.callProp0(rhinoNode, "getParamCount", cx, parent);
            // Iterates the symbol table's keys in the iterator's order; each key is converted to a
            // JavaScript string before use.
            while (ScriptRuntime.toBoolean(OptRuntime.callProp0(iter, "hasNext", cx, parent))) {
                Object symbol = OptRuntime.callName(new Object[] {OptRuntime.callProp0(iter, "next", cx, parent)},
                        "String", cx, parent);
                // The first symbols are the function parameters.
                if (ScriptRuntime.cmp_LT(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(thisObj, "args",
                        cx), "length", cx, parent), paramCount)) {
                    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(thisObj,
                            "args", cx), "push", cx, parent),
                            ScriptRuntime.lastStoredScriptable(cx), symbol, cx, parent);
                    ScriptRuntime.setObjectElem(ScriptRuntime.getObjectProp(thisObj, "declaredNames", cx), symbol,
                            OptRuntime.oneObj, cx);
                }
                // Every symbol, parameter or not, gets a new short name here, and each call
                // advances this scope's nameCounter; for example, with a fresh top scope, symbols
                // x and y get a and b.
                ScriptRuntime.setObjectElem(ScriptRuntime.getObjectProp(thisObj, "names", cx), symbol,
                        OptRuntime.callName(new Object[] {thisObj}, "getNextName", cx, parent), cx);
            }
        }
        // preProcess runs after the symbol loop, so names declared by nested function nodes are
        // added to declaredNames last.
        OptRuntime.callName(new Object[] {thisObj, rhinoNode}, "preProcess", cx, parent);
        return Undefined.instance;
    }
    private final void initScope(Context cx, Scriptable scope) {
        this.initScriptFunction(cx, scope);
    }
    /**
     * Generates the next replacement name for the scope passed as the argument, advancing its
     * nameCounter, and skips names whose first character is a digit.
     */
    private static Object getNextName(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Scriptable parent = self.getParentScope();
        if (args.length < self.getParamCount()) {
            args = ScriptRuntime.padArguments(args, self.getParamCount());
        }
        
        Object owner = args[0];
        Object name;
        do {
            // Pre-increment returns the updated counter, so the first name uses 1.
            Object number = ScriptRuntime.propIncrDecr(owner, "nameCounter", cx, PRE_INCREMENT);
            // Reset on every outer pass, since a skipped name must not leak into the next attempt.
            name = "";
            // Writes the counter in a bijective base of nameCharsLength digits.
            while (true) {
                // Digits run from 1 to 62; a remainder of 0 stands for the last character, as in
                // bijective numbering.
                Double mod = OptRuntime.wrapDouble(ScriptRuntime.toNumber(number)
                        % ScriptRuntime.toNumber(ScriptRuntime.name(cx, parent, "nameCharsLength")));
                // number is replaced by its floored quotient before the remainder is used, which
                // is why the zero case below subtracts one more.
                number = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parent,
                        "Math"), "floor", cx, parent), ScriptRuntime.lastStoredScriptable(cx),
                        OptRuntime.wrapDouble(ScriptRuntime.toNumber(number)
                        / ScriptRuntime.toNumber(ScriptRuntime.name(cx, parent, "nameCharsLength"))), cx,
                        parent);
                // For counter 1, mod is 1 and number becomes 0, so name is nameChars[0], that is
                // "a", and the loop ends.
                if (!ScriptRuntime.eq(mod, OptRuntime.zeroObj)) {
                    name = ScriptRuntime.add(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, parent,
                            "nameChars"),
                            OptRuntime.wrapDouble(mod - 1.0),
                            cx, parent), name, cx);
                } else {
                    // For counter 62, mod is 0 and number becomes 1; the digit is nameChars[61],
                    // "9", and subtracting one leaves 0, so the name is "9" alone.
                    name = ScriptRuntime.add(ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, parent,
                            "nameChars"),
                            OptRuntime.wrapDouble(ScriptRuntime.toNumber(ScriptRuntime.name(cx, parent,
                            "nameCharsLength")) - 1.0), cx, parent), name,
                            cx);
                    // Without this decrement a zero remainder would produce an extra leading
                    // digit.
                    number = OptRuntime.wrapDouble(ScriptRuntime.toNumber(number) - 1.0);
                }
                // Digits are prepended, so the most significant one comes last; counter 63 gives
                // "a" then "a" again, producing "aa".
                if (ScriptRuntime.cmp_LE(number, OptRuntime.zeroObj)) {
                    break;
                }
            }
        } while (!ScriptRuntime.toBoolean(OptRuntime.callName(new Object[] {OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(name,
                "substr", cx, parent), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.zeroObj,
                OptRuntime.oneObj, cx, parent)}, "isNaN", cx, parent)));
        // The returned name never starts with a digit: counters 53 to 62 produce "0" to "9", and
        // the do-while tries again because isNaN is false for a digit.
        return name;
    }
    private final void initGetNextName(Context cx, Scriptable scope) {
        this.initScriptFunction(cx, scope);
    }
    /**
     * Looks up or creates the replacement name for name in this scope; returns it unchanged when
     * noRename is truthy or when no scope in the chain knows it.
     */
    private static Object getNewName(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Scriptable parent = self.getParentScope();
        if (args.length < self.getParamCount()) {
            args = ScriptRuntime.padArguments(args, self.getParamCount());
        }
        
        Object name = args[0];
        Object includeNotDeclared = args[1];
        Object includeNotListed = args[2];
        // getObjectPropNoWarn reads noRename without a missing-property warning.
        if (!ScriptRuntime.toBoolean(ScriptRuntime.getObjectPropNoWarn(thisObj, "noRename", cx))) {
            // A stored name is returned only if the name is declared here or includeNotDeclared is
            // truthy; for example, in a scope with names.x equal to "a" and x declared,
            // getNewName("x") returns "a".
            if ((ScriptRuntime.toBoolean(includeNotDeclared)
                    || ScriptRuntime.toBoolean(ScriptRuntime.getObjectElem(ScriptRuntime.getObjectProp(thisObj,
                    "declaredNames", cx), name, cx, parent)))
                    && ScriptRuntime.toBoolean(ScriptRuntime.getObjectElem(ScriptRuntime.getObjectProp(thisObj,
                    "names", cx), name, cx, parent))) {
                return ScriptRuntime.getObjectElem(ScriptRuntime.getObjectProp(thisObj, "names", cx), name,
                        cx, parent);
            }
            // this, or any name with includeNotListed truthy, gets a fresh name; setObjectElem
            // returns the stored value, so declaredNames[name] also holds the new name and that
            // name is returned.
            if (ScriptRuntime.toBoolean(includeNotListed) || ScriptRuntime.eq(name, "this")) {
                // The first call for this creates its name, because names starts empty while
                // declaredNames already marks this; later calls take the lookup branch above.
                return ScriptRuntime.setObjectElem(ScriptRuntime.getObjectProp(thisObj, "declaredNames", cx),
                        name,
                        ScriptRuntime.setObjectElem(ScriptRuntime.getObjectProp(thisObj, "names", cx), name,
                        OptRuntime.callName(new Object[] {thisObj}, "getNextName", cx, parent), cx),
                        cx);
            }
            // Names not found here are resolved in the parent scope.
            if (ScriptRuntime.toBoolean(ScriptRuntime.getObjectPropNoWarn(thisObj, "parent", cx))) {
                // The parent is asked with includeNotDeclared true and includeNotListed left
                // undefined, so it returns any name it holds for name, or keeps climbing; the top
                // scope returns the name unchanged.
                return OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(thisObj,
                        "parent", cx), "getNewName", cx, parent),
                        ScriptRuntime.lastStoredScriptable(cx), name, Boolean.TRUE, cx, parent);
            }
        }
        // Reached when renaming is off or no parent exists.
        return name;
    }
    private final void initGetNewName(Context cx, Scriptable scope) {
        this.initScriptFunction(cx, scope);
    }
    /**
     * Marks name as declared in this scope so getNewName will return its stored replacement
     * without includeNotDeclared; it does not create a replacement itself.
     */
    private static Object declareName(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (args.length < self.getParamCount()) {
            args = ScriptRuntime.padArguments(args, self.getParamCount());
        }
        
        Object name = args[0];
        // Declaring a name twice just sets the same entry to 1 again.
        ScriptRuntime.setObjectElem(ScriptRuntime.getObjectProp(thisObj, "declaredNames", cx), name,
                OptRuntime.oneObj, cx);
        return Undefined.instance;
    }
    private final void initDeclareName(Context cx, Scriptable scope) {
        this.initScriptFunction(cx, scope);
    }
    /**
     * Gives name a new replacement in this scope, overwriting any earlier one, and returns it; it
     * does not mark the name as declared.
     */
    private static Object addRenamedRef(scope self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Scriptable parent = self.getParentScope();
        if (args.length < self.getParamCount()) {
            args = ScriptRuntime.padArguments(args, self.getParamCount());
        }
        
        Object name = args[0];
        // The new name comes from getNextName, so it advances this scope's nameCounter like any
        // other generated name.
        return ScriptRuntime.setObjectElem(ScriptRuntime.getObjectProp(thisObj, "names", cx), name,
                OptRuntime.callName(new Object[] {thisObj}, "getNextName", cx, parent), cx);
    }
    private final void initAddRenamedRef(Context cx, Scriptable scope) {
        this.initScriptFunction(cx, scope);
    }
    /**
     * Each function's getEncodedSource returns a fixed slice of this string, so the index ranges
     * there depend on its exact length and content.
     */
    private static final String
    ENCODED_SOURCE = "\211Xn\002XYV\001{'\012preProcess[n\002X'\005scopeZ'\004nodeZ'\005namesYV\001xX{'\005child['\004nodem'\015getFirstChildXYS'\005childS'\005child['\005childm'\007getNextXYYV\001sX'\005childm'\007getTypeXYYV\001t'\005Tokenm'\004THISh\001'\005scopem'\011thisCountkS\001yS\001t'\005Tokenm'\010FUNCTIONh\001'\005scopem'\015functionCountkS\001{'\004name['\006StringX'\005childm'\011getStringXYYS\001qX'\004namem'\006length\020(S\000YV\001'\005scopem'\015declaredNamesT'\004nameU[(S\001S\001W\001yS\001uh\001'\012preProcessX'\005scopeZ'\005childZ'\005namesYS\001W\001W\001\004'\005namesS\001W\250S\001'\010DALVERIOm'\005scope[n\002X'\011rhinoNodeZ'\013parentScopeYV\001+m'\004node['\011rhinoNodeS\001+m'\006parent['\013parentScopeS\001+m'\004args[TUS\001+m'\005names[VWS\001+m'\015declaredNames[V)\004thisC(S\001WS\001+m'\011thisCount[(S\000S\001+m'\015functionCount[(S\000S\001+m'\010noRename[,S\001+m'\010newNames[VWS\001+m'\013nameCounter['\013parentScopeg'\013parentScopem'\013nameCounterh(S\000S\001qX'\011rhinoNodem'\013symbolTable\015*YV\001{'\004iter['\011rhinoNodem'\013symbolTablem'\006keySetXYm'\010iteratorXYS\001{'\012paramCount['\011rhinoNodem'\015getParamCountXYS\001vX'\004iterm'\007hasNextXYYV\001{'\006symbol['\006StringX'\004iterm'\004nextXYYS\001qX+m'\004argsm'\006length\016'\012paramCountYV\001+m'\004argsm'\004pushX'\006symbolYS\001+m'\015declaredNamesT'\006symbolU[(S\001S\001W\001+m'\005namesT'\006symbolU['\013getNextNameX+YS\001W\001W\001'\012preProcessX+Z'\011rhinoNodeYS\001W\250S\001{'\011nameChars[)>abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789m'\005splitX)\000YS\001{'\017nameCharsLength['\011nameCharsm'\006lengthS\001{'\013getNextName[n\002X'\005scopeYV\001{'\004nameZ'\006numberZ'\003modS\001wV\001'\006number[k'\005scopem'\013nameCounterS\001'\004name[)\000S\001wV\001'\003mod['\006number\031'\017nameCharsLengthS\001'\006number['\004Mathm'\005floorX'\006number\030'\017nameCharsLengthYS\001qX'\003mod\015(S\000YV\001'\004name['\011nameCharsT'\003mod\026(S\001U\025'\004nameS\001WrV\001'\004name['\011nameCharsT'\017nameCharsLength\026(S\001U\025'\004nameS\001'\006number['\006number\026(S\001S\001W\001WvX'\006number\020(S\000YS\001WvX\032'\005isNaNX'\004namem'\006substrX(S\000Z(S\001YYYS\001\004'\004nameS\001W\250S\001'\010DALVERIOm'\005scopem'\011prototypem'\012getNewName[n\002X'\004nameZ'\022includeNotDeclaredZ'\020includeNotListedYV\001qX\032+m'\010noRenameYV\001qXX'\022includeNotDeclaredi+m'\015declaredNamesT'\004nameUYj+m'\005namesT'\004nameUYV\001\004+m'\005namesT'\004nameUS\001W\001qX'\020includeNotListedi'\004name\014)\004thisYV\001\004+m'\015declaredNamesT'\004nameU[+m'\005namesT'\004nameU['\013getNextNameX+YS\001W\001qX+m'\006parentYV\001\004+m'\006parentm'\012getNewNameX'\004nameZ-YS\001W\001W\001\004'\004nameS\001W\250S\001'\010DALVERIOm'\005scopem'\011prototypem'\013declareName[n\002X'\004nameYV\001+m'\015declaredNamesT'\004nameU[(S\001S\001W\250S\001'\010DALVERIOm'\005scopem'\011prototypem'\015addRenamedRef[n\002X'\004nameYV\001\004+m'\005namesT'\004nameU['\013getNextNameX+YS\001W\250S\001W\250YXYS\001";
}
