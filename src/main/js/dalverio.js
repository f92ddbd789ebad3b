// The start of the DALVERIO packer, run by the Rhino shell on the project's classes.
// It sets the globals that the includes read, loads the scope include, and for each script file
// named on the command line prints the short names that DALVERIO.scope gives the script and,
// depth first, each of its functions. With no file named it only loads the include.
var DALVERIO = {};
var Token = org.mozilla.javascript.Token;
loadClass('dalverio.includes.scope');

(function(files) {
    var printScope = function(node, label, parentScope, indent) {
        var scope = new DALVERIO.scope(node, parentScope);
        var line = indent + label + ':';
        for (var name in scope.names) {
            line += ' ' + name + '=' + scope.names[name];
        }
        print(line + ' thisCount=' + scope.thisCount + ' functionCount=' + scope.functionCount);
        for (var i = 0; i < node.getFunctionCount(); i++) {
            var fn = node.getFunctionNode(i);
            printScope(fn, 'function ' + (String(fn.getName()) || '(anonymous)'), scope, indent + '  ');
        }
    };
    for (var i = 0; i < files.length; i++) {
        var env = new org.mozilla.javascript.CompilerEnvirons();
        env.initFromContext(org.mozilla.javascript.Context.getCurrentContext());
        var ast = new org.mozilla.javascript.Parser(env).parse(readFile(files[i]), files[i], 1);
        printScope(new org.mozilla.javascript.IRFactory(env).transformTree(ast), files[i], null, '');
    }
})(arguments);
