import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import net.elbenix.luau.internal.vm.lua_h;
import net.elbenix.luau.internal.vm.luaujava_h;

/** A first use of the bindings: a Luau chunk calls a Java function with its own arguments. */
public class Example {

    /** add(a, b): the Java function that the chunk calls. */
    static int add(MemorySegment L) {
        double a = lua_h.lua_tonumberx(L, 1, MemorySegment.NULL);
        double b = lua_h.lua_tonumberx(L, 2, MemorySegment.NULL);
        lua_h.lua_pushnumber(L, a + b);
        return 1; // one result
    }

    /** The bytecode of the chunk "return add(...)", assembled by hand. */
    static byte[] chunk() {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {6, 1});                         // version 6, types version 1
        b.put(new byte[] {1, 3, 'a', 'd', 'd'});          // one string: "add"
        b.put(new byte[] {1, 3, 0, 0, 1, 0, 0});          // one function: 3 registers, no parameters,
                                                          // no upvalues, vararg; no flags, no type info
        b.put((byte) 6);                                  // six instruction words:
        b.putInt(0x00000041);                             //   PREPVARARGS 0
        b.putInt(0x0001000C).putInt(0x40000000);          //   GETIMPORT R0, K1 (import of "add")
        b.putInt(0x0000013F);                             //   GETVARARGS R1, all of them
        b.putInt(0x02000015);                             //   CALL R0 with them, one result
        b.putInt(0x00020016);                             //   RETURN R0
        b.put(new byte[] {2, 3, 1, 4}).putInt(0x40000000); // constants: K0 = "add", K1 = import of K0
        b.put(new byte[] {0, 0, 0, 0, 0});                // no children, line 0, no name, no debug info
        b.put((byte) 0);                                  // the main function is function 0
        byte[] blob = new byte[b.position()];
        b.flip().get(blob);
        return blob;
    }

    public static void main(String[] args) throws Throwable {
        // the bindings find their symbols in the libraries that the class path's loader has loaded
        System.loadLibrary("luaujava");
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment L = luaujava_h.luaW_newstate(MemorySegment.NULL);

            // register add as a global
            FunctionDescriptor desc = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS);
            MemorySegment fn = Linker.nativeLinker().upcallStub(MethodHandles.lookup().findStatic(
                    Example.class, "add", MethodType.methodType(int.class, MemorySegment.class)), desc, arena);
            luaujava_h.luaW_pushcclosurek(L, fn, arena.allocateFrom("add"), 0, MemorySegment.NULL);
            luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), arena.allocateFrom("add"));

            // load the chunk and call it with 2 and 40
            byte[] blob = chunk();
            MemorySegment data = arena.allocate(blob.length);
            data.copyFrom(MemorySegment.ofArray(blob));
            if (lua_h.luau_load(L, arena.allocateFrom("=example"), data, blob.length, 0) != 0) {
                throw new IllegalStateException(lua_h.lua_tolstringatom(L, -1, arena.allocate(4), arena.allocate(4)).getString(0));
            }
            lua_h.lua_pushnumber(L, 2);
            lua_h.lua_pushnumber(L, 40);
            int status = lua_h.lua_pcall(L, 2, 1, 0);
            MemorySegment len = arena.allocate(ValueLayout.JAVA_LONG);
            System.out.println(status == 0 ? "add(2, 40) = " + lua_h.lua_tonumberx(L, -1, MemorySegment.NULL)
                    : "error: " + luaujava_h.luaW_tolstring(L, -1, len).getString(0));
            lua_h.lua_close(L);
        }
    }
}
