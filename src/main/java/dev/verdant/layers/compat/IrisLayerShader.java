/*
 * Rewrites a DH vertex shader source so terrain heights keep their eighth-of-a-block fraction.
 * patch replaces each _vert_position assignment that reads vPosition.xyz with an expression
 * decoding the packed y, and prefixes a marker so a second call returns the source unchanged.
 * preservePositionRounding then scans the assignments in main in source order, tracks which
 * variables derive from the position, and wraps floor, ceil, round, roundEven and trunc calls on
 * them in generated helpers placed just before main. The two counters record how many sources were
 * patched and how many rounding calls were rewritten.
 */
package dev.verdant.layers.compat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Patches Iris DH vertex shaders to decode fractional packed heights and keep them through block-grid rounding. */
public final class IrisLayerShader {
    /**
     * Captures the left side, the expression and the semicolon separately so only the middle group
     * is rewritten.
     */
    private static final Pattern POSITION =
            Pattern.compile("(_vert_position\\s*=\\s*)([^;]+)(;)");
    private static final Pattern MAIN =
            Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    /**
     * Matches a simple assignment that may declare a vec3 or vec4; the lookbehind rejects a name
     * preceded by a word character or dot, and (?!=) skips == comparisons.
     */
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "(?<![\\w.])(?:(vec[34])\\s+)?([A-Za-z_]\\w*)\\s*=(?!=)\\s*([^;]+);");
    private static final Pattern GRID =
            Pattern.compile("\\b(floor|ceil|round|roundEven|trunc)\\s*\\(");
    /**
     * Any identifier containing matrix, projection or modelview, or a transform( call, marks a
     * space change; such expressions stop counting as position-derived.
     */
    private static final Pattern MATRIX = Pattern.compile(
            "\\b\\w*(?:[Mm]atrix|[Pp]rojection|[Mm]odel[Vv]iew)\\w*\\b|\\btransform\\s*\\(");
    public static final AtomicInteger PATCHES = new AtomicInteger();
    public static final AtomicInteger PRECISION_FIXES = new AtomicInteger();
    private static final Logger LOG = LoggerFactory.getLogger("GeostepIrisPrecision");

    private IrisLayerShader() {
    }

    public static String patch(String source) {
        // The marker makes patch idempotent: a patched source is returned as is and PATCHES is not
        // incremented again.
        if (source.contains("/* geostep fractional DH input */")) return source;
        var matcher = POSITION.matcher(source);
        var result = new StringBuilder();
        var replaced = false;
        while (matcher.find()) {
            var expression = matcher.group(2);
            // Skipped matches are not appended here; their text is copied later by the next
            // appendReplacement or by appendTail.
            if (!expression.contains("vPosition.xyz")) continue;
            replaced = true;
            // Packed y: integer part in the low 12 bits, eighths in bits 13-15.
            var decoded = "vec3(float(vPosition.x), "
                    + "(float(vPosition.y & 4095u) + float((vPosition.y >> 13u) & 7u) * 0.125), "
                    + "float(vPosition.z))";
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    matcher.group(1) + expression.replace("vPosition.xyz", decoded) + matcher.group(3)));
        }
        // Throwing when nothing matched keeps an unpatched shader from drawing whole-block
        // heights; the message points to the config switch.
        if (!replaced) {
            throw new IllegalStateException("Geostep cannot patch this Iris DH vertex format. "
                    + "Check version compatibility or set distantHorizons=false in config/geostep-integrations.properties.");
        }
        matcher.appendTail(result);
        PATCHES.incrementAndGet();
        // The marker is placed first so the contains check at the start of patch finds it.
        return "/* geostep fractional DH input */\n" + preservePositionRounding(result.toString());
    }

    private static String preservePositionRounding(String source) {
        var signature = MAIN.matcher(source);
        // Without a main function the decoded source is returned with no rounding fixes.
        if (!signature.find()) return source;
        var begin = signature.end();
        // begin - 1 is the opening brace, so the count starts at one and end lands on main's
        // matching closing brace.
        var end = closing(source, begin - 1, '{', '}');
        if (end < 0) throw new IllegalStateException("Incomplete Iris DH vertex main function");
        var body = source.substring(begin, end);
        // Track variables derived from the vertex position, starting with _vert_position.
        var tainted = new HashSet<String>();
        tainted.add("_vert_position");
        var tracked = new HashMap<String, String>();
        tracked.put("_vert_position", "vec3");
        var helpers = new TreeSet<String>();
        var statements = ASSIGNMENT.matcher(body);
        var output = new StringBuilder();
        var fixes = 0;
        while (statements.find()) {
            var vector = statements.group(1);
            var name = statements.group(2);
            var expression = statements.group(3);
            // A declaration records the vector type; later plain assignments reuse it, and
            // variables never declared as vec3 or vec4 get no helper.
            if (vector != null) tracked.put(name, vector);
            var type = tracked.get(name);
            // Route simple grid rounding of position-derived values through fraction-preserving helpers.
            if (tainted.contains(name) && type != null) {
                var grid = GRID.matcher(expression);
                var rewritten = new StringBuilder();
                // copied marks how much of expression has already been moved into rewritten.
                var copied = 0;
                while (grid.find(copied)) {
                    var close = closing(expression, grid.end() - 1, '(', ')');
                    if (close < 0) break;
                    var argument = expression.substring(grid.end(), close);
                    // Only plain rounding of a position-derived argument is rewritten; arguments
                    // with matrices, multiplication, division or nested rounding are copied
                    // unchanged.
                    if (!referencesPosition(argument, tainted) || MATRIX.matcher(argument).find()
                            || argument.contains("*") || argument.contains("/")
                            || GRID.matcher(argument).find()) {
                        rewritten.append(expression, copied, close + 1);
                        copied = close + 1;
                        continue;
                    }
                    // Example: floor on a vec3 gives geostep_floor3; the TreeSet key floor:vec3
                    // makes each helper emitted once, in sorted order.
                    var helper = "geostep_" + grid.group(1) + type.substring(3);
                    helpers.add(grid.group(1) + ":" + type);
                    fixes++;
                    rewritten.append(expression, copied, grid.start()).append(helper)
                            .append('(').append(argument).append(')');
                    copied = close + 1;
                }
                // copied stays 0 only when no call was found or the first call's parentheses never
                // close, and then the expression is kept as written.
                if (copied > 0) {
                    expression = rewritten.append(expression.substring(copied)).toString();
                }
            }
            // Taint follows the latest assignment: a variable is position-derived only while its
            // newest value reads the position without a matrix, and reassigning it from anything
            // else clears it.
            if (referencesPosition(expression, tainted) && !MATRIX.matcher(expression).find()) {
                tainted.add(name);
            } else {
                tainted.remove(name);
            }
            var statement = statements.group();
            // Only the expression is swapped; the type, name and equals sign keep their original
            // spacing.
            var expressionStart = statements.start(3) - statements.start();
            statements.appendReplacement(output, Matcher.quoteReplacement(
                    statement.substring(0, expressionStart) + expression + ";"));
        }
        statements.appendTail(output);
        // With no rewrites the original source is returned, so no helpers are added.
        if (fixes == 0) return source;
        var functions = new StringBuilder("\n// Preserve fractional DH terrain positions through block-grid snapping.\n");
        // Example: with fraction 0.375 and a y of 12.375, floor(12.375 - 0.375) + 0.375 gives
        // 12.375 instead of 12.
        for (var helper : helpers) {
            var parts = helper.split(":");
            var operation = parts[0];
            var vector = parts[1];
            var suffix = vector.substring(3);
            // The offset touches only y, so x, z and a vec4's w round exactly as before.
            var offset = vector.equals("vec3") ? "vec3(0.0,geostepFraction,0.0)"
                    : "vec4(0.0,geostepFraction,0.0,0.0)";
            // Preserve the integer cell while restoring the DH vertex's 1/8-block detail.
            functions.append(vector).append(" geostep_").append(operation).append(suffix)
                    .append('(').append(vector).append(" value) {\n")
                    .append(" float geostepFraction=float((vPosition.y >> 13u) & 7u) * 0.125;\n ")
                    .append(vector).append(" offset=").append(offset).append(";\n")
                    .append(" return ").append(operation).append("(value-offset)+offset;\n}\n");
        }
        // getAndAdd returns the previous total, so the message is logged only for the first source
        // that needed fixes.
        if (PRECISION_FIXES.getAndAdd(fixes) == 0) {
            LOG.info("Preserving fractional DH heights through shader block-grid position rounding");
        }
        // Helpers go just before main so they are declared before use; everything outside main's
        // body is kept as it was.
        return source.substring(0, signature.start()) + functions
                + source.substring(signature.start(), begin) + output + source.substring(end);
    }

    private static boolean referencesPosition(String expression, Set<String> tainted) {
        // A getVertexPosition( call counts as a position reference even before any variable is
        // tainted; word boundaries keep a name from matching inside a longer identifier.
        if (Pattern.compile("\\bgetVertexPosition\\s*\\(").matcher(expression).find()) return true;
        for (var name : tainted) {
            if (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(expression).find()) return true;
        }
        return false;
    }

    private static int closing(String text, int open, char left, char right) {
        var depth = 0;
        // Counts nesting from the character at open and returns the index of its match, or -1 if
        // the text ends first.
        for (var i = open; i < text.length(); i++) {
            var c = text.charAt(i);
            if (c == left) depth++;
            else if (c == right && --depth == 0) return i;
        }
        return -1;
    }
}
