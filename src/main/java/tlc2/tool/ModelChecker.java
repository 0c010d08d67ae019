package tlc2.tool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Explicit-state model checker for a small subset of modules: it explores every reachable state
 * breadth-first and checks the configured invariant in each.
 */
public class ModelChecker {

    public static final int EXIT_VIOLATION = 1;
    public static final int EXIT_DEADLOCK = 2;

    private static final Pattern TOKEN = Pattern.compile("\\w+|==|/\\\\|\\S");
    /** Binary operators by precedence, loosest first. */
    private static final List<List<String>> OPERATORS = List.of(List.of("/\\"), List.of("=", "<"), List.of("+"));

    /** An expression, evaluated against the current state, the next state and the arguments. */
    private interface Expr {
        Object eval(Map<String, Object> cur, Map<String, Object> next, List<Object> args);
    }

    /** A variable, primed or not. */
    private record Var(String id, boolean primed) implements Expr {
        public Object eval(Map<String, Object> cur, Map<String, Object> next, List<Object> args) {
            return (primed ? next : cur).get(id);
        }
    }

    private final List<String> variables = new ArrayList<>();
    private final Map<String, Expr> definitions = new HashMap<>();
    private final Map<String, String> config = new HashMap<>();
    private final Map<Map<String, Object>, Map<String, Object>> predecessor = new HashMap<>();
    private final boolean checkDeadlock;
    private List<String> tokens;
    private List<String> formals;
    private int pos;

    /**
     * Parses the module's text and its configuration's.
     */
    public ModelChecker(String module, String cfg, boolean checkDeadlock) {
        this.checkDeadlock = checkDeadlock;
        String[] words = cfg.trim().split("\\s+");
        for (int i = 0; i + 1 < words.length; i += 2) {
            config.put(words[i], words[i + 1]);
        }
        // A line that starts in the first column begins a unit; indented lines continue it.
        for (String unit : module.split("\n====")[0].split("\n(?=\\S)")) {
            tokens = TOKEN.matcher(unit).results().map(MatchResult::group).toList();
            String name = tokens.get(0);
            if (name.startsWith("VARIABLE")) {
                tokens.stream().skip(1).filter(t -> !t.equals(",")).forEach(variables::add);
            } else if (!name.matches("EXTENDS|-")) {
                // The header line and EXTENDS are skipped: + and < are built in.
                pos = 1;
                formals = new ArrayList<>();
                if (accept("(")) {
                    do {
                        formals.add(tokens.get(pos++));
                    } while (accept(","));
                    pos++;
                }
                pos++;
                definitions.put(name, parse(0));
            }
        }
    }

    private boolean accept(String token) {
        boolean found = pos < tokens.size() && tokens.get(pos).equals(token);
        pos += found ? 1 : 0;
        return found;
    }

    private Expr parse(int level) {
        if (level == OPERATORS.size()) {
            return primary();
        }
        Expr left = parse(level + 1);
        while (pos < tokens.size() && OPERATORS.get(level).contains(tokens.get(pos))) {
            String op = tokens.get(pos++);
            Expr l = left;
            Expr r = parse(level + 1);
            left = switch (op) {
                case "/\\" -> (c, n, a) -> (Boolean) l.eval(c, n, a) && (Boolean) r.eval(c, n, a);
                case "+" -> (c, n, a) -> (Long) l.eval(c, n, a) + (Long) r.eval(c, n, a);
                case "<" -> (c, n, a) -> (Long) l.eval(c, n, a) < (Long) r.eval(c, n, a);
                // A variable with no value yet in the state being built takes the right side's value.
                default -> (c, n, a) -> {
                    Object value = r.eval(c, n, a);
                    return l instanceof Var v && (v.primed ? n : c).putIfAbsent(v.id, value) == null
                            || value.equals(l.eval(c, n, a));
                };
            };
        }
        return left;
    }

    /** A number, a parameter, a variable or a call of an earlier definition. */
    private Expr primary() {
        String token = tokens.get(pos++);
        int index = formals.indexOf(token);
        if (Character.isDigit(token.charAt(0))) {
            long value = Long.parseLong(token);
            return (c, n, a) -> value;
        } else if (index >= 0) {
            return (c, n, a) -> a.get(index);
        } else if (variables.contains(token)) {
            return new Var(token, accept("'"));
        }
        Expr body = definitions.get(token);
        List<Expr> args = new ArrayList<>();
        if (accept("(")) {
            do {
                args.add(parse(0));
            } while (accept(","));
            pos++;
        }
        return (c, n, a) -> body.eval(c, n, args.stream().map(e -> e.eval(c, n, a)).toList());
    }

    private boolean holds(String definition, Map<String, Object> cur, Map<String, Object> next) {
        return (Boolean) definitions.get(config.get(definition)).eval(cur, next, List.of());
    }

    /**
     * Explores the states from INIT by NEXT and returns 0, EXIT_VIOLATION or EXIT_DEADLOCK.
     */
    public int run() {
        Queue<Map<String, Object>> queue = new ArrayDeque<>();
        Map<String, Object> init = new HashMap<>();
        // In INIT the state being built is both the current and the next one.
        if (holds("INIT", init, init)) {
            predecessor.put(init, null);
            queue.add(init);
        }
        while (!queue.isEmpty()) {
            Map<String, Object> state = queue.poll();
            if (config.containsKey("INVARIANT") && !holds("INVARIANT", state, state)) {
                System.out.println("Error: Invariant " + config.get("INVARIANT") + " is violated.");
                return printTrace(state, EXIT_VIOLATION);
            }
            Map<String, Object> successor = new HashMap<>();
            if (!holds("NEXT", state, successor)) {
                if (checkDeadlock) {
                    System.out.println("Error: Deadlock reached.");
                    return printTrace(state, EXIT_DEADLOCK);
                }
            } else if (!predecessor.containsKey(successor)) {
                predecessor.put(successor, state);
                queue.add(successor);
            }
        }
        System.out.println("Model checking completed. No error has been found.");
        System.out.println(predecessor.size() + " distinct states found.");
        return 0;
    }

    private int printTrace(Map<String, Object> state, int exitCode) {
        List<Map<String, Object>> trace = new ArrayList<>();
        for (Map<String, Object> s = state; s != null; s = predecessor.get(s)) {
            trace.add(0, s);
        }
        int number = 1;
        for (Map<String, Object> s : trace) {
            System.out.println("State " + number++ + ": "
                    + variables.stream().map(v -> v + " = " + s.get(v)).collect(Collectors.joining(" /\\ ")));
        }
        return exitCode;
    }
}
