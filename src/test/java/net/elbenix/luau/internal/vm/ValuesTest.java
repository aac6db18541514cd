/*
 * Tests the value side of the bindings. Each value kind is pushed and read back with its type and
 * type name, and a number is converted to a string in place. Atoms come from a Java useratom
 * callback, and tostring is checked with __tostring and with pointer encoding keys. Concat,
 * equality and ordering are checked with and without metamethods, along with the status and
 * message a failed operation leaves. setMeta attaches one Java metamethod to a value already on
 * the stack.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.jupiter.api.Test;

/** Values. */
class ValuesTest {

    /**
     * Signature matches the atom callback: the state, a string pointer and its length, returning a
     * short. The bytes are read by length because they need not end in a zero; "x" maps to 7 and
     * everything else to -1.
     */
    static short atomOf(MemorySegment L, MemorySegment s, long len) {
        String text = new String(s.reinterpret(len).toArray(ValueLayout.JAVA_BYTE));
        return (short) (text.equals("x") ? 7 : -1);
    }

    /** Gives a table a metatable with one Java metamethod. */
    private static void setMeta(MemorySegment L, int idx, String event, JavaFunction f) {
        // The new metatable goes on top, so a negative target index shifts down by one, for
        // example -1 becomes -2, while positive indices stay as they are.
        luaujava_h.luaW_createtable(L, 0, 1);
        pushFunction(L, event, 0, f);
        luaujava_h.luaW_setfield(L, -2, cstr(event));
        // setfield has already consumed the function, so setmetatable pops just the metatable.
        luaujava_h.luaW_setmetatable(L, idx < 0 ? idx - 1 : idx);
    }

    @Test
    void pushesAndReads() throws Throwable {
        MemorySegment L = newState();
        // The confined arena holds the out-parameters and frees them at the end of the block.
        try (Arena a = Arena.ofConfined()) {
            MemorySegment isnum = a.allocate(ValueLayout.JAVA_INT);
            lua_h.lua_pushnil(L);
            lua_h.lua_pushnumber(L, 2.5);
            lua_h.lua_pushinteger(L, -7);
            lua_h.lua_pushinteger64(L, 1L << 40);
            // 3000000000 does not fit in an int, so the cast keeps the bit pattern and
            // pushunsigned reads it as unsigned; toUnsignedLong recovers it below.
            lua_h.lua_pushunsigned(L, (int) 3000000000L);
            lua_h.lua_pushvector(L, 1, 2, 3);
            // Any nonzero argument pushes true.
            lua_h.lua_pushboolean(L, 5);
            // Returns 1 because L is the main thread.
            assertEquals(1, lua_h.lua_pushthread(L));
            MemorySegment p = a.allocate(4);
            lua_h.lua_pushlightuserdatatagged(L, p, 3);
            // The embedded zero byte is kept, so the string has length 3.
            push(L, "a\0b");
            // Only pushinteger64 gives the integer type; pushinteger and pushunsigned push
            // numbers.
            int[] types = {LUA_TNIL, LUA_TNUMBER, LUA_TNUMBER, LUA_TINTEGER, LUA_TNUMBER, LUA_TVECTOR, LUA_TBOOLEAN,
                    LUA_TTHREAD, LUA_TLIGHTUSERDATA, LUA_TSTRING};
            String[] names = {"nil", "number", "number", "integer", "number", "vector", "boolean", "thread",
                    "userdata", "string"};
            for (int i = 0; i < types.length; i++) {
                assertEquals(types[i], lua_h.lua_type(L, i + 1));
                assertEquals(names[i], luaujava_h.luaLW_typename(L, i + 1).getString(0));
            }
            // Index 20 is past the top, and the result is the name "no value".
            assertEquals("no value", luaujava_h.luaLW_typename(L, 20).getString(0));

            assertEquals(2.5, lua_h.lua_tonumberx(L, 2, isnum));
            assertEquals(1, isnum.get(ValueLayout.JAVA_INT, 0));
            assertEquals(-7, lua_h.lua_tointegerx(L, 3, isnum));
            assertEquals(1L << 40, lua_h.lua_tointeger64(L, 4, isnum));
            assertEquals(0, lua_h.lua_tointeger64(L, 2, isnum)); // only the integer type converts
            assertEquals(0, isnum.get(ValueLayout.JAVA_INT, 0));
            // The unsigned read returns the same bits, which Java sees as a negative int until
            // widened.
            assertEquals(3000000000L, Integer.toUnsignedLong(lua_h.lua_tounsignedx(L, 5, isnum)));
            MemorySegment v = lua_h.lua_tovector(L, 6);
            // The vector is three floats, so the third component is at byte offset 8.
            assertEquals(3f, v.get(ValueLayout.JAVA_FLOAT, 8));
            assertEquals(1, lua_h.lua_toboolean(L, 7));
            assertEquals(0, lua_h.lua_toboolean(L, 1));
            assertEquals(L.address(), lua_h.lua_tothread(L, 8).address());
            assertEquals(p.address(), lua_h.lua_tolightuserdata(L, 9).address());
            assertEquals(p.address(), lua_h.lua_tolightuserdatatagged(L, 9, 3).address());
            assertEquals(0, lua_h.lua_tolightuserdatatagged(L, 9, 4).address());
            assertEquals(1, lua_h.lua_isuserdata(L, 9));
            // "a\0b" is not numeric, so the result is 0 and isnum is set to 0.
            assertEquals(0, lua_h.lua_tonumberx(L, 10, isnum));
            assertEquals(0, isnum.get(ValueLayout.JAVA_INT, 0));
            assertEquals(3, luaujava_h.luaW_objlen(L, 10));
            assertEquals("a\0b", str(L, 10));

            // a number becomes a string in place
            assertEquals(1, lua_h.lua_isnumber(L, 2));
            assertEquals(LUA_TNUMBER, lua_h.lua_type(L, 2));
            // Reading the number as a string converts the slot in place, so its type becomes
            // string.
            assertEquals("2.5", str(L, 2));
            assertEquals(LUA_TSTRING, lua_h.lua_type(L, 2));
            // The converted string "2.5" still counts as a number, while nil at index 1 is not a
            // string.
            assertEquals(1, lua_h.lua_isnumber(L, 2));
            assertEquals(1, lua_h.lua_isstring(L, 2));
            assertEquals(0, lua_h.lua_isstring(L, 1));

            // atoms come from the useratom callback
            var handle = MethodHandles.lookup().findStatic(ValuesTest.class, "atomOf", MethodType.methodType(
                    short.class, MemorySegment.class, MemorySegment.class, long.class));
            // Builds the native callback from atomOf; the stub lives in ARENA.
            MemorySegment cb = Linker.nativeLinker().upcallStub(handle, FunctionDescriptor.of(ValueLayout.JAVA_SHORT,
                    ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG), ARENA);
            // Stores the stub in the state's callback block so that tolstringatom can ask it for
            // atoms.
            lua_h.lua_callbacks(L).set(ValueLayout.ADDRESS, 32, cb);
            MemorySegment len = a.allocate(ValueLayout.JAVA_INT);
            MemorySegment atom = a.allocate(ValueLayout.JAVA_INT);
            push(L, "x");
            // Returns the string, and writes its length and the atom from atomOf into the two
            // out-parameters.
            assertEquals("x", lua_h.lua_tolstringatom(L, -1, len, atom).getString(0));
            assertEquals(1, len.get(ValueLayout.JAVA_INT, 0));
            assertEquals(7, atom.get(ValueLayout.JAVA_INT, 0));
            push(L, "y");
            lua_h.lua_tolstringatom(L, -1, len, atom);
            assertEquals(-1, atom.get(ValueLayout.JAVA_INT, 0));
            // Index 1 holds nil, which is not a string, so the result is NULL.
            assertEquals(0, lua_h.lua_tolstringatom(L, 1, len, atom).address());

            // tostring: __tostring, and objects through the pointer encoding key
            lua_h.lua_settop(L, 0);
            luaujava_h.luaW_createtable(L, 0, 0);
            MemorySegment len64 = a.allocate(ValueLayout.JAVA_LONG);
            // topointer gives the raw address that the plain tostring form prints.
            long ptr = lua_h.lua_topointer(L, 1).address();
            assertEquals(String.format("table: 0x%016x", ptr), luaujava_h.luaLW_tolstring(L, 1, len64).getString(0));
            // With this key the printed address is unchanged; with the next one it is ptr * 3.
            lua_h.lua_setpointerencodekey(L, 1, 0, 0, 0);
            assertEquals(String.format("table: 0x%016x", ptr), luaujava_h.luaLW_tolstring(L, 1, len64).getString(0));
            lua_h.lua_setpointerencodekey(L, 0, 3, 0, 0);
            assertEquals(String.format("table: 0x%016x", ptr * 3), luaujava_h.luaLW_tolstring(L, 1, len64).getString(0));
            setMeta(L, 1, "__tostring", S -> {
                push(S, "T!");
                return 1;
            });
            // __tostring wins over the address form, and its length of 2 goes into len64.
            assertEquals("T!", luaujava_h.luaLW_tolstring(L, 1, len64).getString(0));
            assertEquals(2, len64.get(ValueLayout.JAVA_LONG, 0));
            lua_h.lua_pushvector(L, 1, 2.5f, 3);
            // Vector components print with commas and the shortest number form.
            assertEquals("1, 2.5, 3", luaujava_h.luaLW_tolstring(L, -1, len64).getString(0));
            lua_h.lua_pushboolean(L, 0);
            assertEquals("false", luaujava_h.luaLW_tolstring(L, -1, len64).getString(0));

            // the basic type names the value, not __type
            lua_h.lua_setpointerencodekey(L, 1, 0, 0, 0);
            luaujava_h.luaW_newuserdatatagged(L, 4, 1);
            luaujava_h.luaW_createtable(L, 0, 1);
            push(L, "Vec");
            luaujava_h.luaW_setfield(L, -2, cstr("__type"));
            // The userdata sits just below its new metatable, at -2.
            luaujava_h.luaW_setmetatable(L, -2);
            // The type name comes from the value's basic type, not from the metatable's __type
            // field.
            assertEquals(String.format("userdata: 0x%016x", lua_h.lua_topointer(L, -1).address()),
                    luaujava_h.luaLW_tolstring(L, -1, len64).getString(0));
            // An empty slot prints as "no value" with a zero address.
            assertEquals("no value: 0x0000000000000000", luaujava_h.luaLW_tolstring(L, 30, len64).getString(0));
        }
        lua_h.lua_close(L);
    }

    @Test
    void operationsHonourMetamethods() {
        MemorySegment L = newState();
        push(L, "n=");
        lua_h.lua_pushnumber(L, 3);
        push(L, "!");
        // Concatenates the top three values into one, turning 3 into "3" on the way.
        luaujava_h.luaW_concat(L, 3);
        assertEquals("n=3!", str(L, -1));
        lua_h.lua_settop(L, 0);

        // numbers read as the shortest digits that give them back, plain from 1e-6 to below 1e21
        double[] numbers = {100, 120, 1e15, 1e20, 1e21, 0.1, -0.25, 0.000001, 1e-7, -0.0, 1.0 / 0, 0.0 / 0};
        String[] texts = {"100", "120", "1000000000000000", "100000000000000000000", "1e+21", "0.1", "-0.25",
                "0.000001", "1e-07", "-0", "inf", "nan"};
        // Each number is pushed and then read as a string through str.
        for (int i = 0; i < numbers.length; i++) {
            lua_h.lua_pushnumber(L, numbers[i]);
            assertEquals(texts[i], str(L, -1));
        }
        lua_h.lua_settop(L, 0);

        luaujava_h.luaW_createtable(L, 0, 0);
        luaujava_h.luaW_createtable(L, 0, 0);
        assertEquals(0, lua_h.lua_rawequal(L, 1, 2));
        // Two separate tables are unequal both raw and through luaW_equal while neither has __eq.
        assertEquals(0, luaujava_h.luaW_equal(L, 1, 2));
        setMeta(L, 1, "__eq", S -> {
            lua_h.lua_pushboolean(S, 1);
            return 1;
        });
        // With __eq on table 1, luaW_equal uses its result, while rawequal still compares
        // identity.
        assertEquals(1, luaujava_h.luaW_equal(L, 1, 2));
        assertEquals(0, lua_h.lua_rawequal(L, 1, 2));
        setMeta(L, 2, "__concat", S -> {
            push(S, "cat");
            return 1;
        });
        push(L, "a");
        // Copies table 2 so that "a" .. table reaches its __concat handler.
        lua_h.lua_pushvalue(L, 2);
        luaujava_h.luaW_concat(L, 2);
        assertEquals("cat", str(L, -1));
        lua_h.lua_settop(L, 2);

        lua_h.lua_pushnumber(L, 1);
        lua_h.lua_pushnumber(L, 2);
        // Indices 3 and 4 hold 1 and 2, so only the first order is less.
        assertEquals(1, luaujava_h.luaW_lessthan(L, 3, 4));
        assertEquals(0, luaujava_h.luaW_lessthan(L, 4, 3));
        push(L, "ab");
        push(L, "b");
        // Strings compare byte by byte, so "ab" comes before "b".
        assertEquals(1, luaujava_h.luaW_lessthan(L, 5, 6));
        setMeta(L, 1, "__lt", S -> {
            lua_h.lua_pushboolean(S, 1);
            return 1;
        });
        // Pushes table 1's metatable and gives it to table 2, so both operands share the same
        // __lt.
        lua_h.lua_getmetatable(L, 1);
        luaujava_h.luaW_setmetatable(L, 2);
        assertEquals(1, luaujava_h.luaW_lessthan(L, 1, 2));
        // The successful comparison leaves LUA_OK as the status.
        assertEquals(LUA_OK, luaujava_h.luaW_getstatus(L));
        lua_h.lua_close(L);
    }

    @Test
    void failedOperationsLeaveTheirMessage() {
        MemorySegment L = newState();
        lua_h.lua_pushnumber(L, 1);
        luaujava_h.luaW_createtable(L, 0, 0);
        // Without __lt, a number and a table cannot be compared: the result is 0, the status is
        // LUA_ERRRUN and the message is pushed.
        assertEquals(0, luaujava_h.luaW_lessthan(L, 1, 2));
        assertEquals(LUA_ERRRUN, luaujava_h.luaW_getstatus(L));
        assertEquals("attempt to compare number < table", str(L, -1));
        // The two operands and the message give three slots.
        assertEquals(3, lua_h.lua_gettop(L));
        lua_h.lua_settop(L, 2);

        push(L, "a");
        lua_h.lua_pushvalue(L, 2);
        // A string and a table with no __concat also fail with a message on top.
        luaujava_h.luaW_concat(L, 2);
        assertEquals(LUA_ERRRUN, luaujava_h.luaW_getstatus(L));
        assertEquals("attempt to concatenate string with table", str(L, -1));

        // the next call that succeeds records LUA_OK again
        luaujava_h.luaW_createtable(L, 0, 0);
        assertEquals(LUA_OK, luaujava_h.luaW_getstatus(L));

        // a __tostring that gives no string
        luaujava_h.luaW_createtable(L, 0, 1);
        // The handler returns no results, so tostring gets no string.
        pushFunction(L, "__tostring", 0, S -> 0);
        luaujava_h.luaW_setfield(L, -2, cstr("__tostring"));
        // The metatable sits on top, above the table created just before it.
        luaujava_h.luaW_setmetatable(L, -2);
        // A NULL length pointer is accepted; the failure returns NULL and leaves its message on
        // the stack.
        assertEquals(0, luaujava_h.luaLW_tolstring(L, -1, MemorySegment.NULL).address());
        assertEquals("'__tostring' must return a string", str(L, -1));
        lua_h.lua_close(L);
    }
}
