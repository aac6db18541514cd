/*
 * Exercises the table functions of the native bindings against real Luau states, one fresh state
 * per test, each closed at the end. Values are stored with the luaW_ wrappers and read back both
 * raw and through metamethods. The same table is then walked with luaW_next and lua_rawiter, given
 * metatables, cloned, cleared and made read-only. When a luaW_ call fails, the tests expect it to
 * return normally, with luaW_getstatus set to LUA_ERRRUN and the error message pushed on the
 * stack.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Tables. */
class TablesTest {

    /**
     * Fills one table with seven entries of different key kinds and checks each access path and
     * iterator against them.
     */
    @Test
    void fieldsMetatablesAndTraversal() {
        MemorySegment L = newState();
        // The table lands at index 1, with room for 2 array slots and 2 hash slots, and stays
        // there as the target of every store below.
        luaujava_h.luaW_createtable(L, 2, 2);
        lua_h.lua_pushnumber(L, 10);
        // rawseti pops the value and stores it at t[1] without metamethods, so the stack is back
        // to the table alone after each store.
        luaujava_h.luaW_rawseti(L, 1, 1);
        lua_h.lua_pushnumber(L, 20);
        luaujava_h.luaW_rawseti(L, 1, 2);
        lua_h.lua_pushnumber(L, 30);
        luaujava_h.luaW_setfield(L, 1, cstr("x"));
        push(L, "k");
        push(L, "v");
        // settable pops both the key and the value, which are pushed key first.
        luaujava_h.luaW_settable(L, 1);
        push(L, "raw");
        luaujava_h.luaW_rawsetfield(L, 1, cstr("r"));
        push(L, "rk");
        lua_h.lua_pushboolean(L, 1);
        luaujava_h.luaW_rawset(L, 1);
        // The one-byte block only serves as a distinct address; the key is that address paired
        // with tag 5.
        MemorySegment p = ARENA.allocate(1);
        push(L, "tagged");
        luaujava_h.luaW_rawsetptagged(L, 1, p, 5);
        // Each of the seven stores consumed its own arguments, so only the table remains.
        assertEquals(1, lua_h.lua_gettop(L));

        assertEquals(LUA_TNUMBER, lua_h.lua_rawgeti(L, 1, 2));
        assertEquals(20, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
        assertEquals(LUA_TNUMBER, luaujava_h.luaW_getfield(L, 1, cstr("x")));
        push(L, "k");
        assertEquals(LUA_TSTRING, luaujava_h.luaW_gettable(L, 1));
        assertEquals("v", str(L, -1));
        assertEquals(LUA_TSTRING, lua_h.lua_rawgetfield(L, 1, cstr("r")));
        assertEquals("raw", str(L, -1));
        push(L, "rk");
        assertEquals(LUA_TBOOLEAN, lua_h.lua_rawget(L, 1));
        // The same address under tag 6 finds nothing, so the tag is part of the key.
        assertEquals(LUA_TSTRING, lua_h.lua_rawgetptagged(L, 1, p, 5));
        assertEquals(LUA_TNIL, lua_h.lua_rawgetptagged(L, 1, p, 6));
        // Only the sequence 1..2 counts; the five non-integer keys do not add to the length.
        assertEquals(2, luaujava_h.luaW_objlen(L, 1));
        // Drops the values pushed by the reads, leaving the table at index 1 for the traversal.
        lua_h.lua_settop(L, 1);

        // next and rawiter see the same seven entries
        List<String> keys = new ArrayList<>();
        // A nil key starts the walk; each successful luaW_next replaces the key with the next key
        // and pushes its value.
        lua_h.lua_pushnil(L);
        while (luaujava_h.luaW_next(L, 1) != 0) {
            keys.add(luaujava_h.luaLW_typename(L, -2).getString(0));
            // Pops only the value, so the key stays on top as the input to the next luaW_next
            // call.
            lua_h.lua_settop(L, -2);
        }
        assertEquals(7, keys.size());
        // The array entries 1 and 2 come out first, before the hash part.
        assertEquals(List.of("number", "number"), keys.subList(0, 2));
        int n = 0;
        // rawiter returns the next position, or a negative number at the end, and pushes a key and
        // a value each time, so settop(-3) pops both.
        for (int it = 0; (it = lua_h.lua_rawiter(L, 1, it)) >= 0; n++) {
            lua_h.lua_settop(L, -3);
        }
        assertEquals(7, n);

        // __index and __newindex, as tables and as functions
        luaujava_h.luaW_createtable(L, 0, 0);
        // The metatable for the proxy table at index 2, with __index pointing at the filled table
        // at index 1.
        luaujava_h.luaW_createtable(L, 0, 2);
        lua_h.lua_pushvalue(L, 1);
        luaujava_h.luaW_setfield(L, -2, cstr("__index"));
        List<String> written = new ArrayList<>();
        // The metamethod receives table, key and value in slots 1 to 3 and returns no results.
        pushFunction(L, "newindex", 0, S -> {
            written.add(str(S, 2) + "=" + str(S, 3));
            return 0;
        });
        luaujava_h.luaW_setfield(L, -2, cstr("__newindex"));
        // setmetatable pops the metatable from the top and attaches it to the proxy.
        assertEquals(1, luaujava_h.luaW_setmetatable(L, 2));
        assertEquals(1, lua_h.lua_getmetatable(L, 2));
        lua_h.lua_settop(L, 2);
        // x is absent from the proxy, so the read falls through __index to 30 in table 1, while
        // the raw read below still sees nil.
        assertEquals(LUA_TNUMBER, luaujava_h.luaW_getfield(L, 2, cstr("x")));
        assertEquals(LUA_TNIL, lua_h.lua_rawgetfield(L, 2, cstr("x")));
        lua_h.lua_settop(L, 2);
        push(L, "w");
        // y is absent from the proxy, so __newindex runs instead of a store, and the raw read
        // confirms nothing was written.
        luaujava_h.luaW_setfield(L, 2, cstr("y"));
        assertEquals(List.of("y=w"), written);
        assertEquals(LUA_TNIL, lua_h.lua_rawgetfield(L, 2, cstr("y")));
        // A second metatable, which replaces the first on the proxy, with __index as a function.
        luaujava_h.luaW_createtable(L, 0, 1);
        pushFunction(L, "index", 0, S -> {
            // The function receives the table and the key in slots 1 and 2 and returns one result,
            // so reading z yields "got z".
            push(S, "got " + str(S, 2));
            return 1;
        });
        luaujava_h.luaW_setfield(L, -2, cstr("__index"));
        luaujava_h.luaW_setmetatable(L, 2);
        luaujava_h.luaW_getfield(L, 2, cstr("z"));
        assertEquals("got z", str(L, -1));
        lua_h.lua_settop(L, 1);

        // clone, clear and read-only
        luaujava_h.luaW_clonetable(L, 1);
        // The clone sits at index 2 and is taken before the clear, so it keeps x after the
        // original is emptied.
        luaujava_h.luaW_cleartable(L, 1);
        lua_h.lua_pushnil(L);
        // On an empty table the first luaW_next returns 0 and pushes nothing.
        assertEquals(0, luaujava_h.luaW_next(L, 1));
        assertEquals(LUA_TNUMBER, luaujava_h.luaW_getfield(L, 2, cstr("x")));
        lua_h.lua_settop(L, 2);
        assertEquals(0, lua_h.lua_getreadonly(L, 2));
        // Only the clone is marked; setreadonly turns the flag on and getreadonly reports it.
        lua_h.lua_setreadonly(L, 2, 1);
        assertEquals(1, lua_h.lua_getreadonly(L, 2));
        lua_h.lua_close(L);
    }

    /**
     * Covers named metatables in the registry, globals through pseudo-indices, and dotted table
     * paths.
     */
    @Test
    void registryGlobalsAndNamedTables() {
        MemorySegment L = newState();
        // The first call creates registry["Point"] and returns 1; the second finds it, returns 0,
        // and both push the same table.
        assertEquals(1, luaujava_h.luaLW_newmetatable(L, cstr("Point")));
        assertEquals(0, luaujava_h.luaLW_newmetatable(L, cstr("Point")));
        assertEquals(1, lua_h.lua_rawequal(L, 1, 2));
        assertEquals(LUA_TTABLE, lua_h.lua_rawgetfield(L, lua_h.LUA_REGISTRYINDEX(), cstr("Point")));
        lua_h.lua_settop(L, 0);

        lua_h.lua_pushnumber(L, 5);
        // Writing through the globals pseudo-index; reading g back through LUA_ENVIRONINDEX here
        // gives the same value.
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("g"));
        assertEquals(LUA_TNUMBER, lua_h.lua_rawgetfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("g")));
        assertEquals(LUA_TNUMBER, luaujava_h.luaW_getfield(L, lua_h.LUA_ENVIRONINDEX(), cstr("g")));
        lua_h.lua_settop(L, 0);

        // findtable creates each missing table along a.b.c, pushes the last one, and returns NULL
        // on success.
        assertEquals(0, luaujava_h.luaLW_findtable(L, lua_h.LUA_GLOBALSINDEX(), cstr("a.b.c"), 0).address());
        assertEquals(LUA_TTABLE, lua_h.lua_type(L, -1));
        luaujava_h.luaW_getfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("a"));
        luaujava_h.luaW_getfield(L, -1, cstr("b"));
        luaujava_h.luaW_getfield(L, -1, cstr("c"));
        // Walking a, b, c by hand reaches the very table findtable pushed at index 1.
        assertEquals(1, lua_h.lua_rawequal(L, 1, -1));
        lua_h.lua_settop(L, 0);
        // g holds the number 5, not a table, so the walk stops there and returns the name from
        // that segment onward, "g.x".
        assertEquals("g.x", luaujava_h.luaLW_findtable(L, lua_h.LUA_GLOBALSINDEX(), cstr("g.x"), 0).getString(0));
        lua_h.lua_close(L);
    }

    /**
     * Checks that read-only tables and nil keys fail with a status and a message rather than by
     * throwing.
     */
    @Test
    void readOnlyTablesRefuseWrites() {
        MemorySegment L = newState();
        luaujava_h.luaW_createtable(L, 0, 0);
        // Marked before any write, so every write below is refused.
        lua_h.lua_setreadonly(L, 1, 1);
        lua_h.lua_pushnumber(L, 1);
        luaujava_h.luaW_setfield(L, 1, cstr("x"));
        // The failed setfield leaves LUA_ERRRUN as the status and its message on top of the stack.
        assertEquals(LUA_ERRRUN, luaujava_h.luaW_getstatus(L));
        assertEquals("attempt to modify a readonly table", str(L, -1));
        lua_h.lua_pushnumber(L, 1);
        // Raw writes are refused as well, not just writes that go through metamethods.
        luaujava_h.luaW_rawseti(L, 1, 1);
        assertEquals(LUA_ERRRUN, luaujava_h.luaW_getstatus(L));
        luaujava_h.luaW_createtable(L, 0, 0);
        // Attaching a metatable counts as a modification and returns 0 with the same message.
        assertEquals(0, luaujava_h.luaW_setmetatable(L, 1));
        assertEquals("attempt to modify a readonly table", str(L, -1));
        luaujava_h.luaW_createtable(L, 0, 0);
        lua_h.lua_pushnil(L);
        lua_h.lua_pushnumber(L, 1);
        // The fresh table is at -3, under the nil key at -2 and the value at -1.
        luaujava_h.luaW_settable(L, -3);
        assertEquals("table index is nil", str(L, -1));
        lua_h.lua_close(L);
    }
}
