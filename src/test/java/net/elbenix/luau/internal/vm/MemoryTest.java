/*
 * Checks memory accounting and the collector through the C API. The first test installs a Java
 * allocator over C realloc and free, and keeps a count of live bytes that must match the VM's own
 * total at each check and drop to zero after close. It also counts allocation callbacks and
 * charges tables to memory category 3, watching that category fill and drain. The second test
 * roots tagged userdata in five ways, leaves one unrooted, and uses a tag destructor to see which
 * are freed by a full collection and which only at close.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Chunk.*;
import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Memory and the collector. */
class MemoryTest {

    /**
     * The values passed as the what argument of lua_gc.
     */
    private static final int LUA_GCSTOP = 0, LUA_GCRESTART = 1, LUA_GCCOLLECT = 2, LUA_GCCOUNT = 3,
            LUA_GCCOUNTB = 4, LUA_GCISRUNNING = 5, LUA_GCSTEP = 6;

    /**
     * Java form of the allocator the state is created with: a null ptr means a fresh block, and
     * nsize 0 means a free.
     */
    interface Alloc {
        MemorySegment call(MemorySegment ud, MemorySegment ptr, long osize, long nsize);
    }

    interface OnAllocate {
        void call(MemorySegment L, long osize, long nsize);
    }

    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * Downcalls to the C library's realloc and free, found through the linker's default lookup.
     */
    private static final MethodHandle REALLOC = LINKER.downcallHandle(LINKER.defaultLookup().find("realloc").orElseThrow(),
            FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
    private static final MethodHandle FREE = LINKER.downcallHandle(LINKER.defaultLookup().find("free").orElseThrow(),
            FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));

    /**
     * Count gives whole kilobytes and countb the remaining bytes, so 3 KB and 200 bytes combine to
     * 3 * 1024 + 200 = 3272.
     */
    private static long total(MemorySegment L) {
        return lua_h.lua_gc(L, LUA_GCCOUNT, 0) * 1024L + lua_h.lua_gc(L, LUA_GCCOUNTB, 0);
    }

    @Test
    void allocatorCategoriesAndCollection() {
        long[] live = {0};
        FunctionDescriptor ad = FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG);
        Alloc alloc = (ud, ptr, osize, nsize) -> {
            try {
                // Adds each block's growth, counting osize as 0 for a fresh block. Allocating 24
                // bytes adds 24, growing 16 to 32 adds 16, and freeing 32 with nsize 0 subtracts
                // 32.
                live[0] += nsize - (ptr.address() == 0 ? 0 : osize);
                if (nsize == 0) {
                    // Frees go to free and answer NULL instead of calling realloc with size 0.
                    FREE.invokeExact(ptr);
                    return MemorySegment.NULL;
                }
                return (MemorySegment) REALLOC.invokeExact(ptr, nsize);
            } catch (Throwable t) {
                // The interface method declares no checked exceptions, so a failing downcall is
                // rethrown unchecked.
                throw new AssertionError(t);
            }
        };
        MemorySegment f = LINKER.upcallStub(lua_h.upcallHandle(Alloc.class, "call", ad).bindTo(alloc), ad, ARENA);
        MemorySegment L = luaujava_h.luaW_newstate(f);
        int[] calls = {0};
        FunctionDescriptor od = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG);
        // Stores the upcall in the pointer slot at byte 72 of the callbacks structure, and each
        // call of it bumps calls[0].
        lua_h.lua_callbacks(L).set(ValueLayout.ADDRESS, 72, LINKER.upcallStub(
                lua_h.upcallHandle(OnAllocate.class, "call", od).bindTo((OnAllocate) (S, o, n) -> calls[0]++), od, ARENA));
        // Both counts include the allocations made while creating the state, so they must agree
        // from the first check.
        assertEquals(live[0], total(L));

        long before = lua_h.lua_totalbytes(L, 3);
        assertEquals(0, before);
        // Allocations made while the category is 3 are charged to it. Setting 0 afterwards keeps
        // later allocations out of it.
        lua_h.lua_setmemcat(L, 3);
        for (int i = 0; i < 50; i++) {
            luaujava_h.luaW_createtable(L, 4, 4);
        }
        lua_h.lua_setmemcat(L, 0);
        long made = lua_h.lua_totalbytes(L, 3);
        // The thresholds are 50 * 4 * 16 = 3200 bytes for 50 tables with 4 array and 4 hash slots,
        // and 100 callbacks, two per table.
        assertTrue(made > 50 * 4 * 16, "bytes in category 3: " + made);
        assertTrue(calls[0] >= 100);
        assertEquals(live[0], total(L));
        // Only the first table stays on the stack, so a full collection frees the other 49. kept *
        // 40 < made requires what remains to be under a fortieth of what was made.
        lua_h.lua_settop(L, 1);
        lua_h.lua_gc(L, LUA_GCCOLLECT, 0);
        long kept = lua_h.lua_totalbytes(L, 3);
        assertTrue(kept > 0 && kept * 40 < made, kept + " of " + made);
        lua_h.lua_settop(L, 0);
        // With the last table unrooted, a step with argument 0 returns 1, and category 3 then
        // holds nothing.
        assertEquals(1, lua_h.lua_gc(L, LUA_GCSTEP, 0));
        assertEquals(0, lua_h.lua_totalbytes(L, 3));
        assertEquals(live[0], total(L));

        assertEquals(1, lua_h.lua_gc(L, LUA_GCISRUNNING, 0));
        lua_h.lua_gc(L, LUA_GCSTOP, 0);
        assertEquals(0, lua_h.lua_gc(L, LUA_GCISRUNNING, 0));
        lua_h.lua_gc(L, LUA_GCRESTART, 0);
        assertEquals(1, lua_h.lua_gc(L, LUA_GCISRUNNING, 0));
        lua_h.lua_close(L);
        // After close, every byte handed out through the allocator has been given back.
        assertEquals(0, live[0]);
    }

    @Test
    void reachableObjectsSurviveCollection() {
        MemorySegment L = newState();
        List<Long> freed = new ArrayList<>();
        // Userdata with tag 1 report their own address into freed when they are destroyed.
        lua_h.lua_setuserdatadtor(L, 1, UserdataTest.tagDestructor((S, data) -> freed.add(data.address())));
        // from the globals, the registry, a closure's upvalue, a suspended thread and a table's metatable
        long global = luaujava_h.luaW_newuserdatatagged(L, 1, 1).address();
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("g"));
        long reg = luaujava_h.luaW_newuserdatatagged(L, 1, 1).address();
        lua_h.lua_ref(L, -1);
        lua_h.lua_settop(L, 0);

        Chunk c = new Chunk();
        Chunk.Fn get = c.fn("get", 0, false);
        // get has one upvalue, which GETUPVAL reads into R0 and RETURN hands back.
        get.ups = 1;
        get.abc(GETUPVAL, 0, 0, 0).abc(RETURN, 0, 2, 0);
        Chunk.Fn main = c.fn(null, 1, false);
        // main takes the userdata as its argument in R0, captures it into get's closure and
        // returns the closure, which becomes the global getter.
        main.ad(NEWCLOSURE, 1, main.child(get)).abc(CAPTURE, 0, 0, 0).abc(RETURN, 1, 2, 0);
        assertEquals(0, c.load(L, main));
        // This userdata is pushed after load, above the main function, as its one argument.
        long up = luaujava_h.luaW_newuserdatatagged(L, 1, 1).address();
        lua_h.lua_call(L, 1, 1);
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("getter"));

        MemorySegment T = luaujava_h.luaW_newthread(L);
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("thread"));
        // This userdata lives only on T's stack, and T itself is rooted by the global thread.
        long onThread = luaujava_h.luaW_newuserdatatagged(T, 1, 1).address();

        // The first table becomes t and the second its metatable, which holds a userdata at field
        // x.
        luaujava_h.luaW_createtable(L, 0, 0);
        luaujava_h.luaW_createtable(L, 0, 1);
        long inMeta = luaujava_h.luaW_newuserdatatagged(L, 1, 1).address();
        luaujava_h.luaW_setfield(L, -2, cstr("x"));
        luaujava_h.luaW_setmetatable(L, -2);
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("t"));
        // The sixth userdata sits only on the stack, and settop 0 cuts it loose.
        long garbage = luaujava_h.luaW_newuserdatatagged(L, 1, 1).address();
        lua_h.lua_settop(L, 0);

        lua_h.lua_gc(L, LUA_GCCOLLECT, 0);
        // A full collection frees only the unrooted userdata.
        assertEquals(List.of(garbage), freed);
        luaujava_h.luaW_getfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("getter"));
        lua_h.lua_call(L, 0, 1);
        // The closure and the thread still give back the same blocks after the collection.
        assertEquals(up, lua_h.lua_touserdata(L, -1).address());
        assertEquals(onThread, lua_h.lua_touserdata(T, 1).address());
        lua_h.lua_close(L);
        // Closing frees the other five, and six entries in total means none was destroyed twice.
        assertEquals(6, freed.size());
        assertTrue(freed.containsAll(List.of(global, reg, up, onThread, inMeta)));
    }
}
