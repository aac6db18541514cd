/*
 * ldo.c: a plain stand-in for the Luau VM (states, the stack, calls, errors and coroutines),
 * because no registry here serves Luau. Frames live in the thread, so a yield returns to
 * lua_resume and the next resume goes on where it stopped.
 */
#include "lstate.h"

#include <stdlib.h>

#define LUAI_MAXSTACK 1000000
#define LUAI_MAXCALLS 20000

static void restorelimits(lua_State* L);

/*
 * errors
 */

void luaD_seterrorobj(lua_State* L, int errcode, StkId oldtop)
{
    switch (errcode)
    {
    case LUA_ERRMEM:
        setsvalue(oldtop, L->global->memerrmsg);
        break;
    case LUA_ERRERR:
        setsvalue(oldtop, luaS_new(L, "error in error handling"));
        break;
    default:
        setobj(oldtop, L->top - 1);
        break;
    }
    L->top = oldtop + 1;
}

void luaD_throw(lua_State* L, int errcode)
{
    if (L->errorJmp)
    {
        L->errorJmp->status = errcode;
        longjmp(L->errorJmp->b, 1);
    }
    if (L->global->cb.panic)
        L->global->cb.panic(L, errcode);
    abort();
}

int luaD_rawrunprotected(lua_State* L, Pfunc f, void* ud)
{
    int oldnCcalls = L->nCcalls;
    int oldnny = L->nny;
    struct lua_jmpbuf lj;
    lj.status = LUA_OK;
    lj.prev = L->errorJmp;
    L->errorJmp = &lj;
    if (setjmp(lj.b) == 0)
        f(L, ud);
    L->errorJmp = lj.prev;
    if (lj.status != LUA_OK)
    {
        L->nCcalls = oldnCcalls;
        L->nny = oldnny;
    }
    return lj.status;
}

/* a caught error: the stack goes back to oldtop with the error on it, the calls back to ci */
static void unwind(lua_State* L, int status, ptrdiff_t oldtop, CallInfo* ci)
{
    if (L->global->cb.debugprotectederror)
        L->global->cb.debugprotectederror(L);
    StkId o = restorestack(L, oldtop);
    luaF_close(L, o);
    luaD_seterrorobj(L, status, o);
    L->ci = ci;
    L->base = ci->base;
    restorelimits(L);
}

int luaD_pcall(lua_State* L, Pfunc func, void* u, ptrdiff_t oldtop, ptrdiff_t ef)
{
    ptrdiff_t oldci = saveci(L, L->ci);
    ptrdiff_t olderrfunc = L->errfunc;
    L->errfunc = ef;
    int status = luaD_rawrunprotected(L, func, u);
    if (status != LUA_OK)
        unwind(L, status, oldtop, restoreci(L, oldci));
    L->errfunc = olderrfunc;
    return status;
}

/*
 * the stack and the call infos
 */

static void correctstack(lua_State* L, TValue* oldstack)
{
    L->top = (L->top - oldstack) + L->stack;
    L->base = (L->base - oldstack) + L->stack;
    for (UpVal* up = L->openupval; up != NULL; up = up->nextopen)
        up->v = (up->v - oldstack) + L->stack;
    for (CallInfo* ci = L->base_ci; ci <= L->ci; ci++)
    {
        ci->top = (ci->top - oldstack) + L->stack;
        ci->base = (ci->base - oldstack) + L->stack;
        ci->func = (ci->func - oldstack) + L->stack;
    }
}

void luaD_reallocstack(lua_State* L, int newsize)
{
    TValue* oldstack = L->stack;
    int realsize = newsize + EXTRA_STACK;
    L->stack = (TValue*)luaM_realloc(L, L->stack, L->stacksize * sizeof(TValue), realsize * sizeof(TValue), L->memcat);
    for (int i = L->stacksize; i < realsize; i++)
        setnilvalue(L->stack + i);
    L->stacksize = realsize;
    L->stack_last = L->stack + newsize - 1;
    correctstack(L, oldstack);
}

void luaD_growstack(lua_State* L, int n)
{
    int size = L->stacksize - EXTRA_STACK;
    if (size > LUAI_MAXSTACK)
        luaD_throw(L, LUA_ERRERR); /* overflow while reporting an overflow */
    if (size + n > LUAI_MAXSTACK)
    {
        luaD_reallocstack(L, LUAI_MAXSTACK + 200); /* room for the error */
        luaG_runerror(L, "stack overflow");
    }
    luaD_reallocstack(L, n <= size ? 2 * size : size + n);
}

static void reallocCI(lua_State* L, int newsize)
{
    CallInfo* old = L->base_ci;
    L->base_ci = (CallInfo*)luaM_realloc(L, L->base_ci, L->size_ci * sizeof(CallInfo), newsize * sizeof(CallInfo), L->memcat);
    if (newsize > L->size_ci)
        memset(L->base_ci + L->size_ci, 0, (newsize - L->size_ci) * sizeof(CallInfo));
    L->size_ci = newsize;
    L->ci = (L->ci - old) + L->base_ci;
    L->end_ci = L->base_ci + L->size_ci - 1;
}

CallInfo* luaD_growCI(lua_State* L)
{
    if (L->size_ci > LUAI_MAXCALLS)
        luaD_throw(L, LUA_ERRERR); /* overflow while reporting an overflow */
    int newsize = L->size_ci == LUAI_MAXCALLS ? LUAI_MAXCALLS + 200 : 2 * L->size_ci;
    if (newsize > LUAI_MAXCALLS && L->size_ci < LUAI_MAXCALLS)
        newsize = LUAI_MAXCALLS;
    reallocCI(L, newsize);
    if (L->size_ci > LUAI_MAXCALLS)
        luaG_runerror(L, "stack overflow");
    return ++L->ci;
}

/* after an overflow was caught, the room kept for reporting it is given back */
static void restorelimits(lua_State* L)
{
    if (L->size_ci > LUAI_MAXCALLS && L->ci - L->base_ci + 1 < LUAI_MAXCALLS)
        reallocCI(L, LUAI_MAXCALLS);
    if (L->stacksize - EXTRA_STACK > LUAI_MAXSTACK && L->top - L->stack < LUAI_MAXSTACK)
        luaD_reallocstack(L, LUAI_MAXSTACK);
}

#define inc_ci(L) ((L->ci == L->end_ci) ? luaD_growCI(L) : ++L->ci)

/*
 * calls
 */

int luaD_precall(lua_State* L, StkId func, int nresults)
{
    if (!ttisfunction(func))
        luaG_typeerror(L, func, "call");
    ptrdiff_t funcr = savestack(L, func);
    Closure* cl = clvalue(func);
    if (!cl->isC)
    {
        Proto* p = cl->p;
        luaD_checkstack(L, p->maxstacksize + LUA_MINSTACK);
        func = restorestack(L, funcr);
        int nargs = (int)(L->top - func) - 1;
        StkId base;
        if (p->is_vararg)
        {
            /* the fixed parameters move above the arguments; the rest stay below as varargs */
            base = L->top;
            for (int i = 0; i < p->numparams; i++)
            {
                if (i < nargs)
                    setobj(base + i, func + 1 + i);
                else
                    setnilvalue(base + i);
            }
        }
        else
            base = func + 1;
        CallInfo* ci = inc_ci(L);
        ci->func = func;
        ci->base = L->base = base;
        ci->top = base + p->maxstacksize;
        ci->savedpc = p->code;
        ci->nresults = nresults;
        ci->flags = CIST_LUA;
        ci->nargs = nargs;
        for (StkId st = base + (p->is_vararg ? p->numparams : nargs); st < ci->top; st++)
            setnilvalue(st);
        L->top = ci->top;
        return PCRLUA;
    }
    else
    {
        luaD_checkstack(L, LUA_MINSTACK);
        CallInfo* ci = inc_ci(L);
        ci->func = restorestack(L, funcr);
        ci->base = L->base = ci->func + 1;
        ci->top = L->top + LUA_MINSTACK;
        ci->savedpc = NULL;
        ci->nresults = nresults;
        ci->flags = 0;
        ci->nargs = (int)(L->top - ci->base);
        int n = clvalue(ci->func)->f(L);
        if (n < 0 && L->status != LUA_OK)
            return PCRYIELD;
        luaD_poscall(L, L->top - (n < 0 ? 0 : n));
        return PCRC;
    }
}

void luaD_poscall(lua_State* L, StkId firstResult)
{
    CallInfo* ci = L->ci;
    StkId res = ci->func;
    int wanted = ci->nresults;
    L->ci = ci - 1;
    L->base = L->ci->base;
    int i = wanted;
    while (i != 0 && firstResult < L->top)
    {
        setobj(res++, firstResult++);
        i--;
    }
    while (i-- > 0)
        setnilvalue(res++);
    L->top = res;
}

void luaD_call(lua_State* L, StkId func, int nresults)
{
    if (++L->nCcalls >= LUAI_MAXCCALLS)
    {
        if (L->nCcalls == LUAI_MAXCCALLS)
            luaG_runerror(L, "C stack overflow");
        else if (L->nCcalls >= LUAI_MAXCCALLS + (LUAI_MAXCCALLS >> 3))
            luaD_throw(L, LUA_ERRERR);
    }
    if (luaD_precall(L, func, nresults) == PCRLUA)
    {
        L->ci->flags |= CIST_FRESH;
        luaV_execute(L);
    }
    L->nCcalls--;
}

void luaD_callny(lua_State* L, StkId func, int nresults)
{
    L->nny++;
    luaD_call(L, func, nresults);
    L->nny--;
}

/*
 * coroutines
 */

/* the C function that goes on gets its usual room above what it was given */
static void ensureframe(lua_State* L, CallInfo* ci)
{
    luaD_checkstack(L, LUA_MINSTACK);
    if (ci->top < L->top + LUA_MINSTACK)
        ci->top = L->top + LUA_MINSTACK;
}

/* the C function on top of the call infos goes on: its continuation, or its top n values, give its results */
static void continueCcall(lua_State* L, int status, int n)
{
    CallInfo* ci = L->ci;
    Closure* cl = clvalue(ci->func);
    ensureframe(L, ci);
    if (cl->cont)
        n = cl->cont(L, status);
    if (n < 0 && L->status != LUA_OK)
        return;
    luaD_poscall(L, L->top - (n < 0 ? 0 : n));
}

/* ends the C function on top of the call infos once what it waited for is done */
static void finishCcall(lua_State* L, int status)
{
    CallInfo* ci = L->ci;
    if (ci->flags & CIST_YPCALL)
    {
        ci->flags &= ~CIST_YPCALL;
        L->errfunc = ci->ypolderrfunc;
    }
    continueCcall(L, status, (int)(L->top - ci->base));
}

static void unroll(lua_State* L)
{
    while (L->status == LUA_OK && L->ci != L->base_ci)
    {
        if (isLua(L->ci))
            luaV_execute(L);
        else
            finishCcall(L, LUA_OK);
    }
}

static void resume(lua_State* L, void* ud)
{
    int nargs = *(int*)ud;
    if (L->status == LUA_OK)
    {
        if (luaD_precall(L, L->top - (nargs + 1), LUA_MULTRET) != PCRLUA)
            return;
        L->ci->flags |= CIST_FRESH;
    }
    else
    {
        L->status = LUA_OK;
        CallInfo* ci = L->ci;
        L->base = ci->base;
        if (isLua(ci))
            L->top = ci->top; /* stopped at a safepoint: the values passed in are dropped */
        else
            continueCcall(L, LUA_OK, nargs); /* the C function that yielded, or the values passed in */
    }
    unroll(L);
}

static void finishandunroll(lua_State* L, void* ud)
{
    finishCcall(L, *(int*)ud);
    unroll(L);
}

/* an error in a resumed thread goes to the innermost yieldable protected call, if any */
static int recover(lua_State* L, int status)
{
    while (status != LUA_OK)
    {
        CallInfo* ci = L->ci;
        while (ci > L->base_ci && !(ci->flags & CIST_YPCALL))
            ci--;
        if (ci == L->base_ci)
            return status;
        unwind(L, status, ci->ypoldtop, ci);
        L->status = LUA_OK;
        int st = status;
        status = luaD_rawrunprotected(L, finishandunroll, &st);
    }
    return status;
}

/* a refused resume drops the narg values it was given and leaves the message */
static int resume_error(lua_State* L, const char* msg, int narg)
{
    L->top -= narg;
    luaD_checkstack(L, 1);
    setsvalue(L->top, luaS_new(L, msg));
    L->top++;
    return LUA_ERRRUN;
}

static int resume_start(lua_State* L, lua_State* from)
{
    L->nCcalls = from ? from->nCcalls : 0;
    if (L->nCcalls >= LUAI_MAXCCALLS)
        return 0;
    L->nCcalls++;
    L->nny = 0;
    return 1;
}

static int resume_end(lua_State* L, int status)
{
    if (status != LUA_OK)
    {
        L->status = (uint8_t)status;
        luaD_seterrorobj(L, status, L->top);
        L->ci->top = L->top;
    }
    else
        status = L->status;
    L->nny = 1;
    L->nCcalls--;
    return status;
}

int lua_resume(lua_State* L, lua_State* from, int nargs)
{
    if (L->status != LUA_YIELD && L->status != LUA_BREAK)
    {
        if (L->status != LUA_OK || L->ci != L->base_ci)
            return resume_error(L, "cannot resume non-suspended coroutine", nargs);
        if (L->top - L->base <= nargs)
            return resume_error(L, "cannot resume dead coroutine", nargs);
    }
    if (!resume_start(L, from))
        return resume_error(L, "C stack overflow", nargs);
    int status = luaD_rawrunprotected(L, resume, &nargs);
    return resume_end(L, recover(L, status));
}

int lua_resumeerror(lua_State* L, lua_State* from)
{
    if (L->status != LUA_YIELD && L->status != LUA_BREAK)
        return resume_error(L, "cannot resume non-suspended coroutine", 1);
    if (!resume_start(L, from))
        return resume_error(L, "C stack overflow", 1);
    L->status = LUA_OK;
    L->base = L->ci->base;
    return resume_end(L, recover(L, LUA_ERRRUN));
}

int lua_yield(lua_State* L, int nresults)
{
    if (L->nny > 0)
        luaG_runerror(L, "attempt to yield across metamethod/C-call boundary");
    L->status = LUA_YIELD;
    L->base = L->top - nresults;
    return -1;
}

int lua_break(lua_State* L)
{
    if (L->nny > 0)
        luaG_runerror(L, "attempt to break across metamethod/C-call boundary");
    L->status = LUA_BREAK;
    L->base = L->top;
    return -1;
}

int lua_status(lua_State* L)
{
    return L->status;
}

int lua_isyieldable(lua_State* L)
{
    return L->nny == 0;
}

int lua_costatus(lua_State* L, lua_State* co)
{
    if (co == L)
        return LUA_CORUN;
    if (co->status == LUA_YIELD)
        return LUA_COSUS;
    if (co->status == LUA_BREAK)
        return LUA_CONOR;
    if (co->status != LUA_OK)
        return LUA_COERR;
    if (co->ci != co->base_ci)
        return LUA_CONOR;
    if (co->top == co->base)
        return LUA_COFIN;
    return LUA_COSUS;
}

/*
 * states
 */

typedef struct LG
{
    lua_State l;
    global_State g;
} LG;

static const char* const tmnames[TM_N] = {
    "__index", "__newindex", "__namecall", "__eq", "__lt", "__le", "__len", "__concat", "__tostring", "__type"};

static void f_luaopen(lua_State* L, void* ud)
{
    (void)ud;
    global_State* g = L->global;
    luaE_initthread(L, L);
    L->gt = luaH_new(L, 0, 2);
    sethvalue(&g->registry, luaH_new(L, 0, 2));
    for (int i = 0; i < TM_N; i++)
        g->tmname[i] = luaS_new(L, tmnames[i]);
    g->memerrmsg = luaS_new(L, "not enough memory");
}

static void close_state(lua_State* L)
{
    global_State* g = L->global;
    luaF_close(L, L->stack);
    luaC_freeall(L);
    if (L->stack)
        luaE_freestack(L, L);
    luaM_free(L, g->freerefs, g->sizefreerefs * sizeof(int), 0);
    luaM_free(L, g->weakrefs, g->sizeweakrefs * sizeof(TValue), 0);
    luaM_free(L, g->weakused, g->sizeweakrefs, 0);
    g->frealloc(g->ud, L, sizeof(LG), 0);
}

lua_State* lua_newstate(lua_Alloc f, void* ud)
{
    LG* lg = (LG*)f(ud, NULL, 0, sizeof(LG));
    if (lg == NULL)
        return NULL;
    memset(lg, 0, sizeof(LG));
    lua_State* L = &lg->l;
    global_State* g = &lg->g;
    L->tt = LUA_TTHREAD;
    L->global = g;
    g->frealloc = f;
    g->ud = ud;
    g->mainthread = L;
    g->totalbytes = g->memcatbytes[0] = sizeof(LG);
    g->nextref = 1;
    g->ptrenckey[0] = 1; /* the default key shows pointers as they are */
    g->gcrunning = 1;
    g->gcgoal = 200;
    g->gcstepmul = 200;
    g->gcstepsize = 1;
    if (luaD_rawrunprotected(L, f_luaopen, NULL) != LUA_OK)
    {
        close_state(L);
        return NULL;
    }
    return L;
}

void lua_close(lua_State* L)
{
    close_state(L->global->mainthread);
}
