/*
 * Builds and caches, for each shader and vertex format pair, a GL 4.3 program that keeps the
 * shader's own fragment stage but swaps in a rewritten copy of its vertex source. In that copy,
 * vertex inputs come from a storage buffer of packed face records rather than from vertex
 * attributes. create reads the attached vertex source, turns each active input into a macro that
 * calls a generated function, inserts the GLSL helper library, and links the result with the
 * original fragment shader. It also carries over output locations, transform feedback, uniform
 * block bindings and a spare storage binding. Each draw calls apply, which binds the program and
 * copies uniform values from the native program. A key whose creation failed makes get return null
 * until clear runs.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;

import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;
import static org.lwjgl.opengl.GL43.*;

final class LodFaceProgram implements AutoCloseable {
    /**
     * Cache key: a program depends on both the shader's sources and the vertex format that decode
     * reads packed bytes from.
     */
    private record Key(ShaderInstance shader, VertexFormat format) {}

    /**
     * Adapters that were built successfully; they are owned here and deleted by clear.
     */
    private static final Map<Key, LodFaceProgram> CACHE = new HashMap<>();
    /**
     * Keys whose creation threw; get returns null for them without retrying until clear empties
     * the set.
     */
    private static final Set<Key> UNSUPPORTED = new HashSet<>();
    /**
     * id is the adapter program this object owns and deletes; nativeId is the shader's own
     * program, which copy reads as the source of uniform values.
     */
    private final int id, nativeId;
    /**
     * Entries in regional (model-view matrices and chunk offsets) are copied on every apply; the
     * rest are copied only when the batch stamp changes.
     */
    private final List<Copy> uniforms = new ArrayList<>(), regional = new ArrayList<>();
    /**
     * Last batch stamp for which uniforms were copied; Long.MIN_VALUE makes the first apply copy
     * them unless the caller passes that same value.
     */
    private long batch = Long.MIN_VALUE;
    /**
     * Storage binding point that create chose for GeostepFaceData; the face buffer has to be bound
     * here for the generated vertex code to read it.
     */
    int binding;

    private LodFaceProgram(int id, int nativeId) {
        this.id = id;
        this.nativeId = nativeId;
    }

    /**
     * The adapter relies on shader storage blocks and program interface queries, both of which
     * arrive with GL 4.3.
     */
    static boolean supported() {
        return GL.getCapabilities().OpenGL43;
    }

    /**
     * Deletes every cached program and forgets failed keys, so the next get rebuilds or retries
     * from the current shader state.
     */
    static void clear() {
        CACHE.values().forEach(LodFaceProgram::close);
        CACHE.clear();
        UNSUPPORTED.clear();
    }

    /**
     * Returns null when GL 4.3 is missing, when the key failed before, or when creation throws
     * now; in the last case the key is marked unsupported and a warning is logged.
     */
    static LodFaceProgram get(ShaderInstance shader, VertexFormat format) {
        var key = new Key(shader, format);
        if (!supported() || UNSUPPORTED.contains(key)) return null;
        var cached = CACHE.get(key);
        if (cached != null) return cached;
        try {
            var next = create(shader, format);
            CACHE.put(key, next);
            return next;
        } catch (Exception error) {
            UNSUPPORTED.add(key);
            LoggerFactory.getLogger("GeostepGpu").warn(
                    "Compact surfaces use compatible vertex buffers for {}: {}",
                    shader.getName(),
                    error.getMessage());
            return null;
        }
    }

    /**
     * Every failed check throws IllegalArgumentException, which get turns into an unsupported key.
     * The finally block always frees the new vertex shader, but frees the new program only on
     * failure.
     */
    private static LodFaceProgram create(ShaderInstance shader, VertexFormat format) throws Exception {
        int source = shader.getId(), vertex = 0, program = 0;
        boolean success = false;
        try (var stack = MemoryStack.stackPush()) {
            var count = stack.mallocInt(1);
            var attached = stack.mallocInt(16);
            glGetAttachedShaders(source, count, attached);
            int originalVertex = 0;
            // Any stage other than vertex or fragment rejects the shader, because only the vertex
            // stage is rewritten and the other stages are reattached unchanged.
            for (int i = 0; i < count.get(0); i++) {
                int stage = glGetShaderi(attached.get(i), GL_SHADER_TYPE);
                if (stage == GL_VERTEX_SHADER) originalVertex = attached.get(i);
                else if (stage != GL_FRAGMENT_SHADER)
                    throw new IllegalArgumentException("additional shader stages");
            }
            if (originalVertex == 0) throw new IllegalArgumentException("vertex source unavailable");

            String code = glGetShaderSource(originalVertex);
            var size = stack.mallocInt(1);
            var type = stack.mallocInt(1);
            StringBuilder replacements = new StringBuilder();
            // Normalized flags indexed like format.getElements(); decode uses them to choose float
            // scaling.
            int[] layout = layout(format);
            // Each active input gets a function named geostep_get_<element>, and its name is
            // redefined to call that function. The iris_ prefix is dropped for the lookup, so
            // iris_Position uses the Position helper.
            for (int i = 0; i < glGetProgrami(source, GL_ACTIVE_ATTRIBUTES); i++) {
                String name = glGetActiveAttrib(source, i, 256, size, type), glsl = glslType(type.get(0));
                String element = name.startsWith("iris_") ? name.substring(5) : name, function = "geostep_get_" + element;
                // special covers inputs computed from the face record. Other inputs are decoded
                // from the format's packed vertex bytes, or get a constant default when the format
                // lacks the element.
                String body = special(element, glsl);
                if (body == null) {
                    int index = format.getElementAttributeNames().indexOf(element);
                    body = index < 0 ? defaults(glsl) : decode(glsl, format.getElements().get(index),
                            format.getOffset(format.getElements().get(index)), layout[index]);
                }
                replacements.append(glsl).append(' ').append(function).append("(){return ").append(body)
                        .append(";}\n");
                // Matches only the exact form "in <type> <name>;". A qualifier, a layout, or
                // several names in one declaration fail here and mark the shader unsupported.
                var declaration = Pattern.compile("(?m)(\\bin\\s+" + Pattern.quote(glsl) + "\\s+" +
                        Pattern.quote(name) + "\\s*;)");
                var match = declaration.matcher(code);
                if (!match.find()) throw new IllegalArgumentException("unsupported input declaration " + name);
                // The #define is placed after the declaration so the declaration itself is not
                // macro-expanded, while every later use of the name calls the generated function.
                // For example, "in vec3 Position;" gains "#define Position
                // geostep_get_Position()".
                code = match.replaceFirst(Matcher.quoteReplacement(match.group(1) + "\n#define " +
                        name + " " + function + "()\n"));
            }

            // Storage buffers need GLSL 430, so the version is raised to at least 430. The profile
            // stays compatibility when the original line names it and is otherwise set to core;
            // "#version 150" becomes "#version 430 core".
            var version = Pattern.compile("(?m)^#version\\s+(\\d+)[^\\r\\n]*").matcher(code);
            if (!version.find()) throw new IllegalArgumentException("missing GLSL version");
            code = version.replaceFirst("#version " + Math.max(430, Integer.parseInt(version.group(1))) +
                    (version.group().contains("compatibility") ? " compatibility" : " core"));
            // Helpers go after the last #version or #extension line, because those directives must
            // precede other code. The library comes before the generated functions, which call its
            // helpers.
            int insertion = 0;
            var header = Pattern.compile("(?m)^\\s*#(?:version|extension)[^\\r\\n]*[\\r\\n]+").matcher(code);
            while (header.find()) insertion = header.end();
            code = code.substring(0, insertion) + GLSL + replacements + "\n" + code.substring(insertion);

            vertex = glCreateShader(GL_VERTEX_SHADER);
            glShaderSource(vertex, code);
            glCompileShader(vertex);
            if (glGetShaderi(vertex, GL_COMPILE_STATUS) == GL_FALSE)
                throw new IllegalArgumentException("vertex adapter: " + glGetShaderInfoLog(vertex, 1500));

            // The new vertex shader is paired with the shader's original non-vertex stages, which
            // remain attached to, and owned by, the native program as well.
            program = glCreateProgram();
            glAttachShader(program, vertex);
            for (int i = 0; i < count.get(0); i++)
                if (attached.get(i) != originalVertex) glAttachShader(program, attached.get(i));
            // Fixed locations 0 and 1 for the per-vertex quad and tile indices, which the library
            // uses to find a face record; these must be set before linking.
            glBindAttribLocation(program, 0, "geostepQuadIndex");
            glBindAttribLocation(program, 1, "geostepTileIndex");
            // Fragment outputs keep their native locations, so the adapter writes the same render
            // targets as the original program.
            int outputs = glGetProgramInterfacei(source, GL_PROGRAM_OUTPUT, GL_ACTIVE_RESOURCES);
            for (int i = 0; i < outputs; i++) {
                String name = glGetProgramResourceName(source, GL_PROGRAM_OUTPUT, i, 256);
                int location = glGetFragDataLocation(source, name);
                if (location >= 0) glBindFragDataLocation(program, location, name);
            }
            // Transform feedback varyings and buffer mode only take effect at link time, so they
            // are copied from the native program here.
            int feedback = glGetProgrami(source, GL_TRANSFORM_FEEDBACK_VARYINGS);
            if (feedback > 0) {
                String[] names = new String[feedback];
                for (int i = 0; i < feedback; i++) names[i] = glGetTransformFeedbackVarying(source, i, 256, size, type);
                glTransformFeedbackVaryings(program, names, glGetProgrami(source,
                        GL_TRANSFORM_FEEDBACK_BUFFER_MODE));
            }
            glLinkProgram(program);
            if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE)
                throw new IllegalArgumentException("program adapter: " + glGetProgramInfoLog(program, 1500));

            var result = new LodFaceProgram(program, source);
            // An array uniform is reported once, as base[0] with a size, so each element is looked
            // up as base[a]. Uniforms missing from either program are skipped; an uncopyable type
            // fails the whole program.
            for (int i = 0; i < glGetProgrami(source, GL_ACTIVE_UNIFORMS); i++) {
                String name = glGetActiveUniform(source, i, 256, size, type);
                String base = name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name;
                for (int a = 0; a < size.get(0); a++) {
                    String item = size.get(0) > 1 ? base + "[" + a + "]" : name;
                    int from = glGetUniformLocation(source, item), to = glGetUniformLocation(program, item);
                    if (from < 0 || to < 0) continue;
                    var copy = new Copy(from, to, type.get(0));
                    if (!copySupported(copy.type)) throw new IllegalArgumentException("unsupported uniform type " + copy.type);
                    (name.contains("ModelViewMat") || name.equals("iris_ChunkOffset") || name.equals("ChunkOffset") ||
                            name.equals("ModelViewMat") ? result.regional : result.uniforms).add(copy);
                }
            }

            // Uniform blocks are matched by name and given the native program's binding points, so
            // buffers bound for the original shader also serve the adapter.
            for (int i = 0; i < glGetProgrami(source, GL_ACTIVE_UNIFORM_BLOCKS); i++) {
                String name = glGetActiveUniformBlockName(source, i, 256);
                int target = glGetUniformBlockIndex(program, name);
                if (target != GL_INVALID_INDEX)
                    glUniformBlockBinding(program, target, glGetActiveUniformBlocki(source, i, GL_UNIFORM_BLOCK_BINDING));
            }
            // Binding points already used by the native program's own storage blocks, which the
            // face buffer must avoid.
            var occupied = new HashSet<Integer>();
            int blocks = glGetProgramInterfacei(source, GL_SHADER_STORAGE_BLOCK, GL_ACTIVE_RESOURCES);
            for (int i = 0; i < blocks; i++) {
                var props = stack.ints(GL_BUFFER_BINDING);
                var values = stack.mallocInt(1);
                glGetProgramResourceiv(source, GL_SHADER_STORAGE_BLOCK, i, props, null, values);
                occupied.add(values.get(0));
            }
            // Searches downward from the highest binding for one the native program does not use.
            // With 16 bindings and 15 taken, 14 is chosen; falling below zero means none is free.
            int binding = glGetInteger(GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS) - 1;
            while (occupied.contains(binding)) binding--;
            if (binding < 0) throw new IllegalArgumentException("no free storage binding");
            int storage = glGetProgramResourceIndex(program, GL_SHADER_STORAGE_BLOCK, "GeostepFaceData");
            glShaderStorageBlockBinding(program, storage, binding);
            result.binding = binding;
            // success is set last, so the finally block keeps the program only after every step
            // above has passed.
            success = true;
            LoggerFactory.getLogger("GeostepGpu").info("LOD_FACE_PROGRAM program={} nativeFragment=true binding={} compact=true",
                    shader.getName(), binding);
            return result;
        } finally {
            // The shader can be deleted even on success, because GL defers deletion while it stays
            // attached to the linked program.
            if (vertex != 0) glDeleteShader(vertex);
            if (!success && program != 0) glDeleteProgram(program);
        }
    }

    /**
     * glUseProgram must come first, because the glUniform calls in copy write to the current
     * program. Batch uniforms are copied once for each new stamp, and regional ones on every call.
     */
    void apply(long batch) {
        glUseProgram(id);
        if (this.batch != batch) {
            for (var u : uniforms) copy(u);
            this.batch = batch;
        }
        for (var u : regional) copy(u);
    }

    /**
     * Reads the uniform's current value from the native program by location and writes it to the
     * matching location in the current program. The component count follows the type:
     * GL_FLOAT_MAT3 reads 9 floats, while samplers, bools and other scalars read one value.
     */
    private void copy(Copy u) {
        try (var s = MemoryStack.stackPush()) {
            int components = switch (u.type) {
                case GL_FLOAT_MAT4 -> 16;
                case GL_FLOAT_MAT3 -> 9;
                case GL_FLOAT_MAT2, GL_FLOAT_VEC4, GL_INT_VEC4, GL_BOOL_VEC4, GL_UNSIGNED_INT_VEC4 -> 4;
                case GL_FLOAT_VEC3, GL_INT_VEC3, GL_BOOL_VEC3, GL_UNSIGNED_INT_VEC3 -> 3;
                case GL_FLOAT_VEC2, GL_INT_VEC2, GL_BOOL_VEC2, GL_UNSIGNED_INT_VEC2 -> 2;
                default -> 1;
            };
            if (u.type == GL_FLOAT || u.type == GL_FLOAT_VEC2 || u.type == GL_FLOAT_VEC3 ||
                    u.type == GL_FLOAT_VEC4 || u.type == GL_FLOAT_MAT2 ||
                    u.type == GL_FLOAT_MAT3 || u.type == GL_FLOAT_MAT4) {
                var b = s.mallocFloat(components);
                glGetUniformfv(nativeId, u.from, b);
                switch (u.type) {
                    case GL_FLOAT_VEC2 -> glUniform2fv(u.to, b);
                    case GL_FLOAT_VEC3 -> glUniform3fv(u.to, b);
                    case GL_FLOAT_VEC4 -> glUniform4fv(u.to, b);
                    case GL_FLOAT_MAT2 -> glUniformMatrix2fv(u.to, false, b);
                    case GL_FLOAT_MAT3 -> glUniformMatrix3fv(u.to, false, b);
                    case GL_FLOAT_MAT4 -> glUniformMatrix4fv(u.to, false, b);
                    default -> glUniform1fv(u.to, b);
                }
            } else if (u.type == GL_UNSIGNED_INT || u.type == GL_UNSIGNED_INT_VEC2 ||
                    u.type == GL_UNSIGNED_INT_VEC3 || u.type == GL_UNSIGNED_INT_VEC4) {
                var b = s.mallocInt(components);
                glGetUniformuiv(nativeId, u.from, b);
                switch (components) {
                    case 2 -> glUniform2uiv(u.to, b);
                    case 3 -> glUniform3uiv(u.to, b);
                    case 4 -> glUniform4uiv(u.to, b);
                    default -> glUniform1uiv(u.to, b);
                }
            } else {
                var b = s.mallocInt(components);
                glGetUniformiv(nativeId, u.from, b);
                switch (components) {
                    case 2 -> glUniform2iv(u.to, b);
                    case 3 -> glUniform3iv(u.to, b);
                    case 4 -> glUniform4iv(u.to, b);
                    default -> glUniform1iv(u.to, b);
                }
            }
        }
    }

    /**
     * from is the location in the native program, to is the location in the adapter, and type is
     * the GL type reported by glGetActiveUniform.
     */
    private record Copy(int from, int to, int type) {}

    /**
     * Types that copy can transfer. The ranges rely on the numeric order of GL type enums:
     * GL_FLOAT_VEC2..GL_FLOAT_MAT4 also takes in int and bool vectors and GL_BOOL.
     * GL_SAMPLER_1D_ARRAY..GL_UNSIGNED_INT_SAMPLER_BUFFER also takes in the unsigned int vectors.
     */
    private static boolean copySupported(int type) {
        return type == GL_FLOAT || type == GL_INT || type == GL_UNSIGNED_INT ||
                type >= GL_FLOAT_VEC2 && type <= GL_FLOAT_MAT4 ||
                type >= GL_SAMPLER_1D && type <= GL_SAMPLER_2D_SHADOW ||
                type >= GL_SAMPLER_1D_ARRAY && type <= GL_UNSIGNED_INT_SAMPLER_BUFFER ||
                type == GL_SAMPLER_2D_MULTISAMPLE || type == GL_INT_SAMPLER_2D_MULTISAMPLE ||
                type == GL_UNSIGNED_INT_SAMPLER_2D_MULTISAMPLE;
    }

    /**
     * Only scalar and vector inputs of float, int and uint are accepted; matrix or double inputs
     * throw and mark the shader unsupported.
     */
    private static String glslType(int type) {
        return switch (type) {
            case GL_FLOAT -> "float";
            case GL_FLOAT_VEC2 -> "vec2";
            case GL_FLOAT_VEC3 -> "vec3";
            case GL_FLOAT_VEC4 -> "vec4";
            case GL_INT -> "int";
            case GL_INT_VEC2 -> "ivec2";
            case GL_INT_VEC3 -> "ivec3";
            case GL_INT_VEC4 -> "ivec4";
            case GL_UNSIGNED_INT -> "uint";
            case GL_UNSIGNED_INT_VEC2 -> "uvec2";
            case GL_UNSIGNED_INT_VEC3 -> "uvec3";
            case GL_UNSIGNED_INT_VEC4 -> "uvec4";
            default -> throw new IllegalArgumentException("unsupported vertex input type " + type);
        };
    }

    /**
     * Constant for inputs the format lacks: every component is zero except a w of 1, e.g.
     * "vec4(0,0,0,1)" or "vec2(0,0)".
     */
    private static String defaults(String type) {
        int n = type.endsWith("2") ? 2 : type.endsWith("3") ? 3 : type.endsWith("4") ? 4 : 1;
        return type + "(" + String.join(",", IntStream.range(0, n)
                .mapToObj(i -> i == 3 ? "1" : "0").toList()) + ")";
    }

    /**
     * Maps known input names to library helpers, then fits the helper's width to the declared
     * type. A narrower type takes a swizzle; a wider one is padded with 0, and with 1 for w. Color
     * declared as vec3 gives "vec3(unpackUnorm4x8(geostepLight(false)).xyz)"; Position declared as
     * vec4 gives "vec4(geostepPosition(),1)".
     */
    private static String special(String name, String type) {
        String value;
        String from;
        switch (name) {
            case "Position" -> {
                value = "geostepPosition()";
                from = "vec3";
            }
            case "GeostepSprite" -> {
                value = "geostepSprite()";
                from = "vec4";
            }
            case "Color" -> {
                value = "unpackUnorm4x8(geostepLight(false))";
                from = "vec4";
            }
            case "UV0" -> {
                value = "geostepUV()";
                from = "vec2";
            }
            case "UV2" -> {
                // The first component is the low 16 bits of the current corner's light word and
                // the second is the high 16 bits.
                value = "ivec2(geostepLight(true)&65535u,geostepLight(true)>>16u)";
                from = "ivec2";
            }
            case "mc_midTexCoord" -> {
                value = "geostepMidUV()";
                from = "vec2";
            }
            case "at_midBlock" -> {
                value = "geostepMidBlock()";
                from = "vec3";
            }
            default -> {
                return null;
            }
        }
        // The helper's width is the last digit of its type name, e.g. 3 for "vec3".
        int source = from.charAt(from.length() - 1) - '0';
        int target = type.endsWith("2") ? 2 : type.endsWith("3") ? 3 : type.endsWith("4") ? 4 : 1;
        if (target < source) {
            value += "." + "xyzw".substring(0, target);
        } else if (target > source) {
            for (int i = source; i < target; i++) value += i == 3 ? ",1" : ",0";
        }
        return type + "(" + value + ")";
    }

    /**
     * Finds which elements the format marks as normalized. It lets the format set up attribute
     * state on a throwaway VAO and buffer, then reads attribute i's flag for element i. Previous
     * bindings are restored and the scratch objects deleted even if a query throws.
     */
    private static int[] layout(VertexFormat f) {
        int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int array = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        int scratch = glGenVertexArrays();
        int vbo = glGenBuffers();
        try {
            glBindVertexArray(scratch);
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            glBufferData(GL_ARRAY_BUFFER, 1024, GL_STATIC_DRAW);
            f.setupBufferState();
            int[] out = new int[f.getElements().size()];
            for (int i = 0; i < out.length; i++) out[i] = glGetVertexAttribi(i, GL_VERTEX_ATTRIB_ARRAY_NORMALIZED);
            return out;
        } finally {
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, array);
            glDeleteBuffers(vbo);
            glDeleteVertexArrays(scratch);
        }
    }

    /**
     * Builds a GLSL constructor that extracts each component of element e from the packed vertex
     * words starting at geostepStyle()+4. Component i starts at byte offset + i*size, which lies
     * in word byteAt/4 at bit shift (byteAt&3)*8. Components beyond the element's count become 0,
     * or 1 for w.
     */
    private static String decode(String type, VertexFormatElement e, int offset, int normalized) {
        int n = type.endsWith("2") ? 2 : type.endsWith("3") ? 3 : type.endsWith("4") ? 4 : 1;
        var parts = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            if (i >= e.count()) {
                parts.add(i == 3 ? "1" : "0");
                continue;
            }
            int byteAt = offset + i * e.type().size();
            int bits = e.type().size() * 8;
            int shift = (byteAt & 3) * 8;
            String word = "geostepData[geostepStyle()+4u+" + (byteAt / 4) + "u]";
            String v;
            // Floats reinterpret the whole word. Signed values are shifted left so their top bit
            // reaches bit 31, then shifted back arithmetically to sign-extend: a SHORT at byte 6
            // gives "(int(word<<0u)>>16)". Unsigned values shift down and mask, so a UBYTE at byte
            // 5 gives "((word>>8u)&255u)".
            if (e.type() == VertexFormatElement.Type.FLOAT) v = "uintBitsToFloat(" + word + ")";
            else {
                boolean signed = e.type() == VertexFormatElement.Type.BYTE || e.type() == VertexFormatElement.Type.SHORT ||
                        e.type() == VertexFormatElement.Type.INT;
                v = signed ? "(int(" + word + "<<" + (32 - bits - shift) + "u)>>" + (32 - bits) + ")" :
                        "((" + word + ">>" + shift + "u)&" + (bits == 32 ? "4294967295" : (1L << bits) - 1L) + "u)";
                // Normalized signed values divide by 2^(bits-1)-1 and are clamped at -1, so a byte
                // of 127 gives 1.0 and -128 gives -1.0. Normalized unsigned values divide by
                // 2^bits-1, e.g. 255 for a byte.
                if (normalized != 0)
                    v = signed ? "max(float(" + v + ")/" + ((1L << (bits - 1)) - 1L) + ".0,-1.0)" :
                            "float(" + v + ")/" + ((1L << bits) - 1L) + ".0";
            }
            parts.add(v);
        }
        return type + "(" + String.join(",", parts) + ")";
    }

    @Override
    public void close() {
        // Deletes only the adapter program; the native program and its shaders stay with the
        // shader instance.
        glDeleteProgram(id);
    }

    /**
     * Must be initialized before GLSL, which splices it in during class initialization; placing it
     * below GLSL would pass null to replace.
     */
    private static final String CORNERS = corners();

    /**
     * Packs each direction's four corners, in Direction.values() order, into three bits that
     * geostepPosition reads: 1 takes hi on x, 2 on y, 4 on z. The 24 entries fill mask[24], which
     * is indexed by direction*4 plus corner, so the low three flag bits must follow the same
     * direction order.
     */
    private static String corners() {
        var values = new ArrayList<String>();
        for (var d : Direction.values())
            for (int i = 0; i < 4; i++) {
                var v = FaceInfo.fromFacing(d).getVertexInfo(i);
                values.add(((v.xFace == 5 ? 1 : 0) | (v.yFace == 1 ? 2 : 0) | (v.zFace == 3 ? 4 : 0)) + "u");
            }
        return String.join(",", values);
    }

    /**
     * Each quad record is eight uints at geostepQuadIndex*8: the lo and hi points, flags, a style
     * offset, a light start, a tile width, and at word 7 a light-table base. Points keep x in bits
     * 0–8 and z in bits 9–17 as quarters, and y from bit 18 as eighths, so an x field of 6 means
     * 1.5. Flag 8 without 16 narrows a face to one cell: with width 3, tile 4 is column 1, row 1.
     * geostepLight reads a color and a light word per corner.
     */
    private static final String GLSL = """
in uint geostepQuadIndex;
in uint geostepTileIndex;
layout(std430) readonly buffer GeostepFaceData { uint geostepData[]; };
uint geostepBase(){return geostepQuadIndex*8u;}
uint geostepFlags(){return geostepData[geostepBase()+2u];}
uint geostepStyle(){return geostepData[geostepBase()+3u];}
vec4 geostepSprite(){uint s=geostepStyle();return uintBitsToFloat(uvec4(geostepData[s],geostepData[s+1u],geostepData[s+2u],geostepData[s+3u]));}
vec3 geostepPoint(uint p){return vec3(float(p&511u)*.25,float(p>>18u)*.125,float((p>>9u)&511u)*.25);}
vec4 geostepRange(vec3 lo,vec3 hi){uint d=geostepFlags()&7u;bool cap=(geostepFlags()&32u)!=0u;
 float u0=d==2u?-hi.x:d==5u?-hi.z:d==4u?lo.z:lo.x;
 float u1=d==2u?-lo.x:d==5u?-lo.z:d==4u?hi.z:hi.x;
 float v0=d<2u?(d==1u?lo.z:-hi.z):cap?0.0:-hi.y;
 float v1=d<2u?(d==1u?hi.z:-lo.z):cap?hi.y-lo.y:-lo.y;
 return vec4(u0,v0,u1,v1);
}
void geostepBounds(out vec3 lo,out vec3 hi){uint q=geostepBase(),flags=geostepFlags(),d=flags&7u;lo=geostepPoint(geostepData[q]);hi=geostepPoint(geostepData[q+1u]);
 if((flags&8u)==0u || (flags&16u)!=0u)return;
 uint cell=geostepTileIndex,w=geostepData[q+5u];vec2 xy=vec2(float(cell%w),float(cell/w));vec4 r=geostepRange(lo,hi);
 vec2 a=max(r.xy,floor(r.xy)+xy),b=min(r.zw,floor(r.xy)+xy+1.0);
 if(d>=4u){lo.z=d==5u?-b.x:a.x;hi.z=d==5u?-a.x:b.x;}else{lo.x=d==2u?-b.x:a.x;hi.x=d==2u?-a.x:b.x;}
 if(d<2u){lo.z=d==0u?-b.y:a.y;hi.z=d==0u?-a.y:b.y;}else{float offset=(flags&32u)!=0u?hi.y:0.0;lo.y=offset-b.y;hi.y=offset-a.y;}
}
vec3 geostepPosition(){vec3 lo,hi;geostepBounds(lo,hi);const uint mask[24]=uint[24](@CORNERS@);uint bits=mask[(geostepFlags()&7u)*4u+(uint(gl_VertexID)&3u)];return mix(lo,hi,bvec3((bits&1u)!=0u,(bits&2u)!=0u,(bits&4u)!=0u));}
uint geostepLight(bool light){uint q=geostepBase(),flags=geostepFlags(),cell=geostepTileIndex,corner=uint(gl_VertexID)&3u,start=geostepData[q+4u];
 if((flags&64u)==0u)start=(flags&128u)!=0u?geostepData[q+7u]+geostepData[start+cell]*8u:start+cell*8u;
 return geostepData[start+corner*2u+(light?1u:0u)];}
vec2 geostepUV(){vec3 lo,hi;geostepBounds(lo,hi);vec4 r=geostepRange(lo,hi);vec3 p=geostepPosition();uint flags=geostepFlags(),d=flags&7u;bool cap=(flags&32u)!=0u;
 float u=d==2u?-p.x:d==5u?-p.z:d==4u?p.z:p.x;
 float v=d<2u?(d==1u?p.z:-p.z):cap?hi.y-p.y:-p.y;
 if((flags&8u)==0u){if(d>=2u && !cap)v-=float(int(flags)>>8);return vec2(u,v);}
 vec2 uv=(flags&16u)!=0u?vec2(.25)+.5*(vec2(u,v)-r.xy)/(r.zw-r.xy):vec2(u,v)-floor(r.xy);
 uint s=geostepStyle();vec4 sprite=uintBitsToFloat(uvec4(geostepData[s],geostepData[s+1u],geostepData[s+2u],geostepData[s+3u]));return mix(sprite.xy,sprite.zw,uv);
}
vec2 geostepMidUV(){vec3 lo,hi;geostepBounds(lo,hi);vec4 r=geostepRange(lo,hi);uint flags=geostepFlags();vec2 m=(r.xy+r.zw)*.5;
 if((flags&8u)==0u){if((flags&7u)>=2u && (flags&32u)==0u)m.y-=float(int(flags)>>8);return m;}
 uint s=geostepStyle();vec4 sprite=uintBitsToFloat(uvec4(geostepData[s],geostepData[s+1u],geostepData[s+2u],geostepData[s+3u]));return mix(sprite.xy,sprite.zw,(flags&16u)!=0u?vec2(.5):m-floor(r.xy));
}
vec3 geostepMidBlock(){vec3 lo,hi;geostepBounds(lo,hi);vec3 center=floor(lo)+.5;uint d=geostepFlags()&7u;if(d==5u)center.x=lo.x-.5;if(d==1u)center.y=ceil(lo.y)-.5;if(d==3u)center.z=lo.z-.5;ivec3 bytes=ivec3((center-geostepPosition())*64.0);return vec3((bytes<<24)>>24);}
""".replace("@CORNERS@", CORNERS);
}
