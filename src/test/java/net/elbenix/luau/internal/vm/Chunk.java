/*
 * Turns hand-written functions into a Luau bytecode blob and hands it to luau_load. Every Fn made
 * through fn is appended to protos at once, so its position there serves as its function id for
 * child, kClosure and the main index. Strings go into one table shared by all functions. str
 * returns 1-based indices, which leaves 0 for "no name". Each Fn keeps its instruction words with
 * a parallel list of lines, its constants already serialized, its child ids and optional debug
 * names. build writes the header and string table, then every proto in order, then the main
 * function's id.
 */
package net.elbenix.luau.internal.vm;

import java.io.ByteArrayOutputStream;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small assembler of Luau bytecode, in the format luau_load reads, for the tests' hand-written
 * chunks. Functions are added children first; each instruction carries the current line.
 */
final class Chunk {

    /**
     * Opcode numbers. They fill the low eight bits of every word built by abc, ad and e.
     */
    static final int BREAK = 1, LOADNIL = 2, LOADB = 3, LOADN = 4, LOADK = 5, MOVE = 6, GETGLOBAL = 7,
            SETGLOBAL = 8, GETUPVAL = 9, SETUPVAL = 10, CLOSEUPVALS = 11, GETIMPORT = 12, GETTABLE = 13,
            SETTABLE = 14, GETTABLEKS = 15, SETTABLEKS = 16, GETTABLEN = 17, NEWCLOSURE = 19, NAMECALL = 20,
            CALL = 21, RETURN = 22, JUMP = 23, JUMPBACK = 24, JUMPIF = 25, JUMPIFNOT = 26, JUMPIFEQ = 27,
            JUMPIFLE = 28, JUMPIFLT = 29, JUMPIFNOTEQ = 30, JUMPIFNOTLE = 31, JUMPIFNOTLT = 32, ADD = 33,
            SUB = 34, MUL = 35, DIV = 36, MOD = 37, POW = 38, ADDK = 39, SUBK = 40, AND = 45, OR = 46,
            CONCAT = 49, NOT = 50, MINUS = 51, LENGTH = 52, NEWTABLE = 53, GETVARARGS = 63, DUPCLOSURE = 64,
            PREPVARARGS = 65, LOADKX = 66, JUMPX = 67, FASTCALL = 68, COVERAGE = 69, CAPTURE = 70,
            FASTCALL2 = 74;

    /**
     * At 4 or above, build writes a types-version byte and each function writes its flags and an
     * empty type-info length. Below 4, both are left out.
     */
    int version = 6;
    final List<String> strings = new ArrayList<>();
    final List<Fn> protos = new ArrayList<>();

    /**
     * Returns the 1-based position of s and reuses an existing entry. For example, interning "add"
     * twice gives the same index both times.
     */
    int str(String s) {
        int i = strings.indexOf(s);
        if (i < 0) {
            strings.add(s);
            i = strings.size() - 1;
        }
        return i + 1;
    }

    /**
     * The new function is registered before it is returned, so child and kClosure can find it by
     * indexOf right away.
     */
    Fn fn(String name, int params, boolean vararg) {
        Fn f = new Fn(name, params, vararg);
        protos.add(f);
        return f;
    }

    final class Fn {
        final String name;
        final int params;
        final boolean vararg;
        int flags;
        int ups;
        int linedefined;
        int line = 1;
        /**
         * When false, write emits a zero flag and no line table.
         */
        boolean lineinfo = true;
        final List<Integer> code = new ArrayList<>();
        final List<Integer> lines = new ArrayList<>();
        /**
         * Constants are serialized as they are created. nk counts them, and that count is the
         * index the next constant gets.
         */
        final ByteArrayOutputStream k = new ByteArrayOutputStream();
        int nk;
        /**
         * Function ids of the children. NEWCLOSURE's D is a position in this list, not a function
         * id.
         */
        final List<Integer> children = new ArrayList<>();
        /**
         * Each entry is name, start pc, end pc and register, in the order write emits them.
         */
        final List<Object[]> locals = new ArrayList<>();
        final List<String> upnames = new ArrayList<>();

        Fn(String name, int params, boolean vararg) {
            this.name = name;
            this.params = params;
            this.vararg = vararg;
        }

        Fn at(int line) {
            this.line = line;
            return this;
        }

        /**
         * Also used on its own for AUX words, which take the current line like any instruction.
         */
        Fn word(int w) {
            code.add(w);
            lines.add(line);
            return this;
        }

        Fn abc(int op, int a, int b, int c) {
            // Worked example: abc(CALL, 0, 0, 2) gives 21 | 2 << 24 = 0x02000015.
            return word(op | a << 8 | b << 16 | c << 24);
        }

        Fn ad(int op, int a, int d) {
            // D is masked to 16 bits, so a negative offset such as -4 becomes 0xfffc in the top
            // half.
            return word(op | a << 8 | (d & 0xffff) << 16);
        }

        Fn e(int op, int e) {
            return word(op | (e & 0xffffff) << 8);
        }

        int pc() {
            return code.size();
        }

        /** Points the jump at pc to the next instruction to be written. */
        Fn land(int pc) {
            // The offset counts from the word after the jump. For a jump at pc 3 with 6 words
            // written, d = 2, and 3 + 1 + 2 = 6. The mask keeps the opcode and A.
            int d = code.size() - (pc + 1);
            code.set(pc, code.get(pc) & 0xffff | (d & 0xffff) << 16);
            return this;
        }

        private int constant(int kind, byte[] payload) {
            // Each constant is one kind byte followed by its payload.
            k.write(kind);
            k.writeBytes(payload);
            return nk++;
        }

        int kNum(double d) {
            return constant(2, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d).array());
        }

        int kStr(String s) {
            return constant(3, varint(str(s)));
        }

        /** An import of one to three names, and the import id for GETIMPORT's AUX. */
        int[] kImport(String... path) {
            // Bits 30-31 hold the name count, and each name's constant index sits in a 10-bit
            // field at 20, 10 and 0. In a fresh function, kImport("add") makes "add" constant 0,
            // so the id is 0x40000000 and the import itself is constant 1.
            int id = path.length << 30;
            for (int i = 0; i < path.length; i++) {
                id |= kStr(path[i]) << (20 - 10 * i);
            }
            // The first element goes in GETIMPORT's D and the second in the AUX word that follows
            // it.
            return new int[] {constant(4, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array()), id};
        }

        int kClosure(Fn child) {
            return constant(6, varint(protos.indexOf(child)));
        }

        int child(Fn f) {
            children.add(protos.indexOf(f));
            return children.size() - 1;
        }

        Fn local(String name, int startpc, int endpc, int reg) {
            locals.add(new Object[] {name, startpc, endpc, reg});
            return this;
        }

        Fn upname(String name) {
            upnames.add(name);
            return this;
        }

        void write(ByteArrayOutputStream out) {
            // The register count is fixed at 16, so the tests' functions keep their registers
            // below that.
            out.write(16);
            out.write(params);
            out.write(ups);
            out.write(vararg ? 1 : 0);
            if (version >= 4) {
                out.write(flags);
                out.writeBytes(varint(0));
            }
            out.writeBytes(varint(code.size()));
            ByteBuffer words = ByteBuffer.allocate(4 * code.size()).order(ByteOrder.LITTLE_ENDIAN);
            code.forEach(words::putInt);
            out.writeBytes(words.array());
            out.writeBytes(varint(nk));
            out.writeBytes(k.toByteArray());
            out.writeBytes(varint(children.size()));
            children.forEach(c -> out.writeBytes(varint(c)));
            out.writeBytes(varint(linedefined));
            out.writeBytes(varint(name == null ? 0 : str(name)));
            out.write(lineinfo ? 1 : 0);
            if (lineinfo) {
                out.write(24); // one interval: offsets from line 0
                int last = 0;
                for (int l : lines) {
                    out.write((l - last) & 0xff);
                    last = l;
                }
                out.writeBytes(new byte[4]);
            }
            // The debug section appears only when there are locals or upvalue names. Otherwise a
            // single 0 byte is written.
            boolean debug = !locals.isEmpty() || !upnames.isEmpty();
            out.write(debug ? 1 : 0);
            if (debug) {
                out.writeBytes(varint(locals.size()));
                for (Object[] v : locals) {
                    out.writeBytes(varint(str((String) v[0])));
                    out.writeBytes(varint((Integer) v[1]));
                    out.writeBytes(varint((Integer) v[2]));
                    out.write((Integer) v[3]);
                }
                out.writeBytes(varint(upnames.size()));
                upnames.forEach(u -> out.writeBytes(varint(str(u))));
            }
        }
    }

    /**
     * Seven bits per byte, low bits first, with the high bit set while more bytes follow. For
     * example, 300 encodes as 0xAC 0x02, and 0 still yields a single byte through the do-while.
     */
    static byte[] varint(long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        do {
            out.write((int) (v & 127) | (v >>> 7 != 0 ? 128 : 0));
            v >>>= 7;
        } while (v != 0);
        return out.toByteArray();
    }

    byte[] build(Fn main) {
        // The body is built before the header because writing protos can intern new strings
        // (names, locals, upvalue names). The string table written afterwards then includes them.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(varint(protos.size()));
        protos.forEach(p -> p.write(body));
        body.writeBytes(varint(protos.indexOf(main)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version);
        if (version >= 4) {
            out.write(1);
        }
        out.writeBytes(varint(strings.size()));
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeBytes(varint(b.length));
            out.writeBytes(b);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** Loads the chunk with main as its main function, as chunk name "=chunk"; returns luau_load's result. */
    int load(MemorySegment L, Fn main) {
        return load(L, build(main));
    }

    static int load(MemorySegment L, byte[] blob) {
        // The blob is copied into native memory from Luau.ARENA, so it stays allocated as long as
        // that arena does.
        MemorySegment data = Luau.ARENA.allocate(blob.length);
        data.copyFrom(MemorySegment.ofArray(blob));
        return lua_h.luau_load(L, Luau.cstr("=chunk"), data, blob.length, 0);
    }
}
