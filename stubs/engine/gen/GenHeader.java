// Stand-in engine build tool (stubs/engine), not part of the app.
//
// Reads the JNI source that the JavaCPP Builder generated for the binding (-nocompile) and writes
// the C++ declarations that source calls into, so the stand-in engine does not have to spell out
// ~1,100 members by hand:
//   ive_gen.h           every class, nested type and member the JNI code uses, with default bodies
//                       (nothing / 0 / null; a reference result throws "not supported"), smart enums
//                       complete (value, name, valueOf) with their constants read from the Java enums
//   ive_gen_defaults.h  default definitions of static members, each skipped when the engine defines
//                       IVE_IMPL_<Class>_<member>
//   ive_api_*.h         the headers the binding's @Platform(include) names, each including ive_engine.h
// Usage: java -cp <classes>:<javacpp.jar>:... GenHeader.java <jniInstaVoIP.cpp> <out dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.spi.ToolProvider;

public class GenHeader {
    static class Member {
        String cls, name, ret, sig; List<String> params; boolean isStatic;
    }
    static class Cls {
        String full; String base; boolean isEnumType;
        Map<String, Member> members = new LinkedHashMap<>();
        String javaEnum; // Java class of the smart-enum peer, if one
    }

    static Map<String, Cls> classes = new TreeMap<>();
    static Map<String, String> fptrs = new HashMap<>();
    static List<Member> freeFunctions = new ArrayList<>();
    static String classesDir;

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        classesDir = System.getProperty("java.class.path");

        Pattern fp = Pattern.compile("^struct JavaCPP_hidden (\\w+) \\{$");
        Pattern fptrLine = Pattern.compile("^\\s+(.+?) \\(\\*ptr\\)\\((.*)\\);$");
        Set<String> includes = new TreeSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            Matcher m = fp.matcher(l);
            if (m.matches()) {
                for (int j = i + 1; j < i + 6 && j < lines.size(); j++) {
                    Matcher f = fptrLine.matcher(lines.get(j));
                    if (f.matches()) { fptrs.put(m.group(1), f.group(1) + " (*%s)(" + f.group(2) + ")"); break; }
                }
            }
            Matcher inc = Pattern.compile("^#include \"(ive_api_\\w+\\.h)\"$").matcher(l);
            if (inc.matches()) includes.add(inc.group(1));
            Matcher sz = Pattern.compile("sizeof\\((minovex::[\\w:]+)\\)").matcher(l);
            while (sz.find()) cls(sz.group(1));
        }

        Pattern fn = Pattern.compile("^JNIEXPORT (\\w+) JNICALL (Java_\\w+)\\((.*)\\) \\{$");
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = fn.matcher(lines.get(i));
            if (!m.matches()) continue;
            int end = i + 1;
            while (!lines.get(end).equals("}")) end++;
            try {
                function(m.group(1), m.group(2), m.group(3), lines.subList(i + 1, end));
            } catch (RuntimeException e) {
                throw new IllegalStateException("cannot read " + m.group(2), e);
            }
            i = end;
        }
        inheritance();
        write(out, includes);
    }

    static Cls cls(String full) {
        full = collapse(full);
        Cls c = classes.get(full);
        if (c == null) {
            c = new Cls(); c.full = full; classes.put(full, c);
            String[] parts = full.split("::");
            if (!Character.isLowerCase(parts[parts.length - 2].charAt(0))) {
                cls(full.substring(0, full.lastIndexOf("::")));
            }
        }
        return c;
    }

    /** A::A::B names B nested in A (injected class name): drop the repeat. */
    static String collapse(String full) {
        String[] p = full.split("::");
        List<String> r = new ArrayList<>();
        for (String s : p) if (r.isEmpty() || !r.get(r.size() - 1).equals(s)) r.add(s);
        return String.join("::", r);
    }

    static String jniType(String t) {
        switch (t) {
            case "jint": return "int";
            case "jboolean": return "bool";
            case "jlong": return "long long";
            case "jshort": return "short";
            case "jbyte": return "signed char";
            case "jchar": return "unsigned short";
            case "jfloat": return "float";
            case "jdouble": return "double";
            default: return t;
        }
    }

    static void function(String jret, String jname, String jparams, List<String> body) {
        Map<String, String> decl = new HashMap<>();
        String[] ps = jparams.split(", ");
        for (String p : ps) {
            int sp = p.lastIndexOf(' ');
            decl.put(p.substring(sp + 1), jniType(p.substring(0, sp)));
        }
        String self = null, rptrType = null, call = null;
        Pattern selfP = Pattern.compile("^    (.+?)\\* ptr = \\(.*jlong_to_ptr.*");
        Pattern declP = Pattern.compile("^    (\\S.*?) (ptr\\d+) = .*");
        Pattern rptrP = Pattern.compile("^    (.+?) rptr(?: = NULL)?;$");
        for (int k = 0; k < body.size(); k++) {
            String l = body.get(k);
            Matcher m;
            if (self == null && (m = selfP.matcher(l)).matches()) self = m.group(1);
            else if ((m = declP.matcher(l)).matches()) decl.put(m.group(2), m.group(1));
            else if ((m = rptrP.matcher(l)).matches()) rptrType = m.group(1);
            if (l.trim().equals("try {") && call == null) call = body.get(k + 1).trim();
        }
        if (call == null || call.contains("(*ptr->ptr)") || call.contains("dynamic_cast<")) return;
        if (call.contains("JavaCPP_") || call.startsWith("ptr = ") ) return;
        call = call.substring(0, call.length() - 1); // ';'
        String ret = "void", expr = call;
        Matcher m;
        if ((m = Pattern.compile("^([\\w ]+?) rval = (.*)$").matcher(call)).matches()) {
            ret = jret.equals("jboolean") ? "bool" : m.group(1);
            expr = m.group(2);
        } else if (call.startsWith("rptr = ")) {
            expr = call.substring(7);
            ret = rptrType;
        }
        Matcher cast = Pattern.compile("^\\(([^()]+)\\)(&?)(ptr->|[A-Za-z_]\\w*::)(.*)$").matcher(expr);
        boolean ref = false;
        if (cast.matches()) {
            if (!ret.equals("void") && !jret.equals("jboolean")) ret = cast.group(1);
            ref = cast.group(2).equals("&");
            expr = cast.group(3) + cast.group(4);
        } else if (expr.startsWith("&")) {
            ref = true; expr = expr.substring(1);
        }
        if (ref) ret = ret.substring(0, ret.length() - 1) + "&";

        Member mem = new Member();
        String argText;
        Matcher op = Pattern.compile("^\\(\\(\\*ptr\\)==\\((.*)\\)\\)$").matcher(expr);
        if (op.matches()) {
            mem.name = "operator=="; argText = op.group(1); mem.cls = self;
        } else {
            int paren = expr.indexOf('(');
            String callee = expr.substring(0, paren);
            argText = expr.substring(paren + 1, expr.length() - 1);
            if (callee.startsWith("ptr->")) { mem.cls = self; mem.name = callee.substring(5); }
            else {
                int sep = callee.lastIndexOf("::");
                mem.name = callee.substring(sep + 2);
                mem.cls = callee.substring(0, sep);
                mem.isStatic = true;
            }
        }
        mem.ret = ret;
        mem.params = new ArrayList<>();
        for (String a : splitArgs(argText)) mem.params.add(argType(a.trim(), decl));
        mem.sig = mem.name + "(" + String.join(",", mem.params) + ")";
        String scope = collapse(mem.cls);
        String[] parts = scope.split("::");
        if (mem.isStatic && Character.isLowerCase(parts[parts.length - 1].charAt(0))) {
            mem.cls = scope; freeFunctions.add(mem); return;
        }
        Cls c = cls(scope);
        if (!c.members.containsKey(mem.sig)) c.members.put(mem.sig, mem);
        if (mem.isStatic && mem.name.equals("valueOf") && ret.startsWith("const ") && ret.endsWith("&")) {
            c.javaEnum = javaClass(jname);
        }
        for (String t : mem.params) noteTypes(t);
        noteTypes(ret);
    }

    static void noteTypes(String t) {
        Matcher m = Pattern.compile("minovex(::\\w+)+").matcher(t);
        while (m.find()) {
            Cls c = cls(m.group());
            if (!t.contains("*") && !t.contains("&") && !t.contains("(")) c.isEnumType = true;
        }
    }

    /** Java_com_x_Outer_00024_1Inner_method__I -> com.x.Outer$_Inner */
    static String javaClass(String jname) {
        StringBuilder sb = new StringBuilder();
        String s = jname.substring(5);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '_' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == '1') { sb.append('_'); i++; continue; }
                if (n == '0') { sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16)); i += 5; continue; }
                if (n == '_') break;
                sb.append('.'); continue;
            }
            if (ch == '_') break;
            sb.append(ch);
        }
        String r = sb.toString();
        return r.substring(0, r.lastIndexOf('.'));
    }

    static List<String> splitArgs(String s) {
        List<String> r = new ArrayList<>();
        if (s.trim().isEmpty()) return r;
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 0) { r.add(s.substring(start, i)); start = i + 1; }
        }
        r.add(s.substring(start));
        return r;
    }

    static String argType(String a, Map<String, String> decl) {
        Matcher m;
        if (a.equals("env")) return "JNIEnv*";
        if (a.equals("cls")) return "jclass";
        if (a.equals("obj")) return "jobject";
        if ((m = Pattern.compile("^\\((ptr\\d+) == NULL \\? NULL : ptr\\d+->ptr\\)$").matcher(a)).matches()) {
            String struct = decl.get(m.group(1)).replace("*", "").trim();
            return fptrs.get(struct);
        }
        if ((m = Pattern.compile("^\\*\\((.+)\\*\\)(ptr\\d+)$").matcher(a)).matches()) return m.group(1) + "&";
        if ((m = Pattern.compile("^\\*(ptr\\d+)$").matcher(a)).matches()) {
            String t = decl.get(m.group(1));
            return t.substring(0, t.length() - 1) + "&";
        }
        if ((m = Pattern.compile("^\\((.+)\\)(\\w+)$").matcher(a)).matches()) return m.group(1);
        if (decl.containsKey(a)) return decl.get(a);
        throw new IllegalStateException("argument " + a);
    }

    /** C++ base classes from the Java superclasses' @Namespace/@Name. */
    static void inheritance() throws Exception {
        Map<String, String> cppOf = new HashMap<>();
        ClassLoader cl = GenHeader.class.getClassLoader();
        Path root = null;
        for (String e : classesDir.split(File.pathSeparator)) {
            if (Files.isDirectory(Paths.get(e, "com", "minovex"))) root = Paths.get(e);
        }
        List<Path> files = new ArrayList<>();
        try (var st = Files.walk(root.resolve("com/minovex"))) { st.filter(p -> p.toString().endsWith(".class")).forEach(files::add); }
        for (Path p : files) {
            String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
            if (name.contains("$")) continue;
            Class<?> c;
            try { c = Class.forName(name, false, cl); } catch (Throwable t) { continue; }
            Class<?> sup = c.getSuperclass();
            String me = cppName(c), base = sup == null ? null : cppName(sup);
            if (me != null && base != null && classes.containsKey(collapse(me))) {
                cls(base);
                classes.get(collapse(me)).base = collapse(base);
            }
        }
    }

    static String cppName(Class<?> c) {
        var ns = c.getAnnotation(org.bytedeco.javacpp.annotation.Namespace.class);
        var nm = c.getAnnotation(org.bytedeco.javacpp.annotation.Name.class);
        if (ns == null) return null;
        return ns.value() + "::" + (nm != null ? nm.value()[0] : c.getSimpleName());
    }

    // ---- output ------------------------------------------------------------------------------

    static String ns(String full) {
        String[] p = full.split("::");
        StringBuilder sb = new StringBuilder();
        for (String s : p) { if (Character.isLowerCase(s.charAt(0))) sb.append(sb.length() > 0 ? "::" : "").append(s); else break; }
        return sb.toString();
    }
    static String flat(String full) {
        full = collapse(full);
        String n = ns(full);
        return full.substring(n.length() + 2).replace("::", "_");
    }
    static String flatTypes(String t) {
        Matcher m = Pattern.compile("minovex(::\\w+)+").matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, "::" + ns(collapse(m.group())) + "::" + flat(m.group()));
        m.appendTail(sb);
        return sb.toString();
    }
    static String params(Member mem) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < mem.params.size(); i++) {
            String t = flatTypes(mem.params.get(i));
            r.add(t.contains("(*%s)") ? String.format(t, "p" + i) : t + " p" + i);
        }
        return String.join(", ", r);
    }
    static String defaultBody(Member mem, String what) {
        String r = mem.ret;
        if (r.equals("void")) return "{}";
        if (r.endsWith("&")) return "{ throw ive_unsupported(\"" + what + "\"); }";
        if (r.equals("const char*")) return "{ return \"\"; }";
        return "{ return 0; }";
    }
    static String open(String ns) {
        StringBuilder sb = new StringBuilder();
        for (String s : ns.split("::")) sb.append("namespace ").append(s).append(" { ");
        return sb.toString();
    }
    static String close(String ns) { return "}".repeat(ns.split("::").length); }

    static List<String[]> enumConstants(String javaPeer) throws Exception {
        List<String[]> r = new ArrayList<>();
        if (javaPeer == null) return r;
        int d = javaPeer.lastIndexOf('$');
        String simple = javaPeer.substring(d + 1);
        if (!simple.startsWith("_")) return r;
        String enumName = javaPeer.substring(0, d + 1) + simple.substring(1);
        StringWriter sw = new StringWriter();
        ToolProvider.findFirst("javap").get().run(new PrintWriter(sw), new PrintWriter(new StringWriter()),
                "-c", "-p", "-cp", classesDir, enumName);
        String text = sw.toString();
        int st = text.indexOf("static {};");
        if (st < 0) return r;
        Matcher m = Pattern.compile("// String (\\w+)\\n([\\s\\S]*?)invokespecial[^\\n]*<init>\":\\(Ljava/lang/String;II").matcher(text.substring(st));
        while (m.find()) {
            List<String> vals = new ArrayList<>();
            Matcher v = Pattern.compile("(iconst_m1|iconst_(\\d)|[bs]ipush\\s+(-?\\d+)|ldc(?:_w)?\\s+#\\d+\\s+// int (-?\\d+))").matcher(m.group(2));
            while (v.find()) {
                vals.add(v.group(1).equals("iconst_m1") ? "-1" : v.group(2) != null ? v.group(2) : v.group(3) != null ? v.group(3) : v.group(4));
            }
            if (vals.size() >= 2) r.add(new String[]{m.group(1), vals.get(1)});
        }
        return r;
    }

    static void write(Path out, Set<String> includes) throws Exception {
        for (String inc : includes) {
            Files.writeString(out.resolve(inc), "// Generated by stubs/engine/gen/GenHeader.java: the stand-in engine behind this header.\n#include \"ive_engine.h\"\n");
        }
        StringBuilder h = new StringBuilder();
        StringBuilder d = new StringBuilder();
        h.append("// Generated by stubs/engine/gen/GenHeader.java from the JavaCPP JNI source. Do not edit.\n");
        h.append("#pragma once\n#include <cstddef>\n#include <map>\n#include <mutex>\n#include <stdexcept>\n#include <jni.h>\n\n");
        h.append("struct ive_unsupported : std::runtime_error {\n    explicit ive_unsupported(const char* what) : std::runtime_error(std::string(\"not supported by the stand-in engine: \") + what) {}\n};\n\n");
        // forward declarations
        Map<String, List<Cls>> byNs = new TreeMap<>();
        for (Cls c : classes.values()) byNs.computeIfAbsent(ns(c.full), k -> new ArrayList<>()).add(c);
        for (var e : byNs.entrySet()) {
            h.append(open(e.getKey())).append("\n");
            for (Cls c : e.getValue()) h.append(c.isEnumType && c.members.isEmpty() ? "enum " + flat(c.full) + " : int {};\n" : "class " + flat(c.full) + ";\n");
            h.append(close(e.getKey())).append("\n");
        }
        for (Member f : freeFunctions) {
            h.append(open(f.cls)).append(flatTypes(f.ret)).append(" ").append(f.name).append("(").append(params(f)).append("); ").append(close(f.cls)).append("\n");
            String guard = "IVE_IMPL_" + f.name;
            d.append("#ifndef ").append(guard).append("\n").append(open(f.cls)).append(flatTypes(f.ret)).append(" ").append(f.name)
                    .append("(").append(params(f)).append(") ").append(defaultBody(f, f.name)).append(" ").append(close(f.cls)).append("\n#endif\n");
        }
        // definitions, bases first
        List<Cls> order = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (Cls c : classes.values()) place(c, order, done);
        for (Cls c : order) {
            if (c.isEnumType && c.members.isEmpty()) continue;
            String n = ns(c.full), f = flat(c.full);
            List<String[]> consts = c.javaEnum != null ? enumConstants(c.javaEnum) : List.of();
            boolean smart = c.javaEnum != null;
            h.append("\n").append(open(n)).append("\nclass ").append(f);
            if (c.base != null) h.append(" : public ::").append(ns(c.base)).append("::").append(flat(c.base));
            h.append(" {\npublic:\n");
            for (Cls k : classes.values()) {
                if (k.full.startsWith(c.full + "::") && k.full.indexOf("::", c.full.length() + 2) < 0) {
                    String inner = k.full.substring(c.full.length() + 2);
                    h.append("    typedef ").append(flat(k.full)).append(" ").append(inner).append(";\n");
                }
            }
            if (smart) {
                h.append("    int v_;\n    explicit ").append(f).append("(int v) : v_(v) {}\n");
                for (String[] k : consts) h.append("    static const int k_").append(k[0]).append(" = ").append(k[1]).append(";\n");
                h.append("    static const char* nameOf(int v) {\n        switch (v) {\n");
                Set<String> seen = new HashSet<>();
                for (String[] k : consts) if (seen.add(k[1])) h.append("        case ").append(k[1]).append(": return \"").append(k[0]).append("\";\n");
                h.append("        default: return \"\";\n        }\n    }\n");
                h.append("    static int valueOfName(const char* s) {\n");
                for (String[] k : consts) h.append("        if (std::string(s) == \"").append(k[0]).append("\") return ").append(k[1]).append(";\n");
                h.append("        return 0;\n    }\n");
            } else {
                h.append("    virtual ~").append(f).append("() {}\n");
            }
            for (Member mem : c.members.values()) {
                String what = f + "::" + mem.name;
                String sig = flatTypes(mem.ret) + " " + mem.name + "(" + params(mem) + ")";
                if (smart && !mem.isStatic && mem.params.isEmpty() && mem.name.equals("value")) {
                    h.append("    int value() const { return v_; }\n");
                } else if (smart && !mem.isStatic && mem.params.isEmpty() && mem.name.matches("name|toString|token")) {
                    h.append("    const char* ").append(mem.name).append("() const { return nameOf(v_); }\n");
                } else if (smart && mem.isStatic && mem.name.equals("valueOf")) {
                    h.append("    static ").append(sig).append(";\n");
                    String arg = mem.params.get(0).equals("const char*") ? "valueOfName(p0)" : "p0";
                    d.append(open(n)).append(flatTypes(mem.ret)).append(" ").append(f).append("::valueOf(").append(params(mem)).append(") {\n")
                     .append("    static std::mutex lock; static std::map<int, ").append(f).append("*> all;\n")
                     .append("    std::lock_guard<std::mutex> g(lock);\n    int v = ").append(arg).append(";\n")
                     .append("    auto it = all.find(v);\n    if (it == all.end()) it = all.emplace(v, new ").append(f).append("(v)).first;\n")
                     .append("    return *it->second;\n} ").append(close(n)).append("\n");
                } else if (mem.isStatic) {
                    h.append("    static ").append(sig).append(";\n");
                    String guard = "IVE_IMPL_" + f + "_" + mem.name;
                    d.append("#ifndef ").append(guard).append("\n").append(open(n)).append(flatTypes(mem.ret)).append(" ").append(f).append("::").append(mem.name)
                     .append("(").append(params(mem)).append(") ").append(defaultBody(mem, what)).append(" ").append(close(n)).append("\n#endif\n");
                } else if (mem.name.equals("operator==")) {
                    String other = mem.params.get(0).endsWith("&") ? "&p0" : "p0";
                    h.append("    virtual bool operator==(").append(params(mem)).append(") { return (const void*)this == (const void*)").append(other).append("; }\n");
                } else {
                    h.append("    virtual ").append(sig).append(" ").append(defaultBody(mem, what)).append("\n");
                }
            }
            h.append("};\n").append(close(n)).append("\n");
        }
        Files.writeString(out.resolve("ive_gen.h"), h.toString());
        Files.writeString(out.resolve("ive_gen_defaults.h"), "// Generated by stubs/engine/gen/GenHeader.java. Do not edit.\n#pragma once\n" + d);
    }

    static void place(Cls c, List<Cls> order, Set<String> done) {
        if (done.contains(c.full)) return;
        done.add(c.full);
        if (c.base != null && classes.containsKey(c.base)) place(classes.get(c.base), order, done);
        order.add(c);
    }
}
