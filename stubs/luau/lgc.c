/*
 * lgc.c: a plain stand-in for the Luau VM (memory, strings, tables, functions, threads and a
 * stop-the-world mark-and-sweep collector), because no registry here serves Luau.
 */
#include "lstate.h"

#include <limits.h>
#include <math.h>

#define MAX_BUFFER_SIZE (1 << 30)

const TValue luaO_nilobject_ = {{NULL}, 0, LUA_TNIL};

/*
 * memory
 */

void* luaM_realloc(lua_State* L, void* block, size_t osize, size_t nsize, uint8_t memcat)
{
    global_State* g = L->global;
    if (block == NULL && nsize == 0)
        return NULL;
    void* result = g->frealloc(g->ud, block, osize, nsize);
    if (result == NULL && nsize > 0)
        luaD_throw(L, LUA_ERRMEM);
    g->totalbytes = g->totalbytes - osize + nsize;
    g->memcatbytes[memcat] = g->memcatbytes[memcat] - osize + nsize;
    if (g->cb.onallocate)
        g->cb.onallocate(L, osize, nsize);
    return result;
}

GCObject* luaC_newobj(lua_State* L, size_t sz, uint8_t tt)
{
    global_State* g = L->global;
    GCObject* o = (GCObject*)luaM_realloc(L, NULL, 0, sz, L->activememcat);
    memset(o, 0, sz);
    o->tt = tt;
    o->memcat = L->activememcat;
    o->next = g->allgc;
    g->allgc = o;
    return o;
}

/*
 * strings
 */

static unsigned hashbytes(const char* s, size_t l)
{
    unsigned h = 2166136261u;
    for (size_t i = 0; i < l; i++)
        h = (h ^ (uint8_t)s[i]) * 16777619u;
    return h;
}

TString* luaS_newlstr(lua_State* L, const char* str, size_t l)
{
    TString* ts = (TString*)luaC_newobj(L, sizeof(TString) + l + 1, LUA_TSTRING);
    ts->len = l;
    ts->atom = ATOM_UNDEF;
    if (str)
        memcpy(ts->data, str, l);
    ts->data[l] = '\0';
    ts->hash = hashbytes(ts->data, l);
    return ts;
}

void luaS_rehash(TString* ts)
{
    ts->hash = hashbytes(ts->data, ts->len);
}

int luaS_eq(const TString* a, const TString* b)
{
    return a == b || (a->len == b->len && a->hash == b->hash && memcmp(a->data, b->data, a->len) == 0);
}

/*
 * userdata and buffers
 */

Udata* luaU_newudata(lua_State* L, size_t s, int tag)
{
    if (s > INT_MAX - sizeof(Udata))
        luaG_runerror(L, "memory allocation error: block too big");
    Udata* u = (Udata*)luaC_newobj(L, sizeof(Udata) + s, LUA_TUSERDATA);
    u->len = s;
    u->tag = (uint8_t)tag;
    return u;
}

Buffer* luaB_newbuffer(lua_State* L, size_t s)
{
    if (s > MAX_BUFFER_SIZE)
        luaG_runerror(L, "memory allocation error: block too big");
    Buffer* b = (Buffer*)luaC_newobj(L, sizeof(Buffer) + s, LUA_TBUFFER);
    b->len = s;
    return b;
}

/*
 * functions and upvalues
 */

Proto* luaF_newproto(lua_State* L)
{
    return (Proto*)luaC_newobj(L, sizeof(Proto), LUA_TPROTO);
}

static size_t closuresize(int nup)
{
    return sizeof(Closure) + sizeof(UpvalSlot) * nup;
}

Closure* luaF_newCclosure(lua_State* L, int nup, Table* e)
{
    Closure* c = (Closure*)luaC_newobj(L, closuresize(nup), LUA_TFUNCTION);
    c->isC = 1;
    c->nupvalues = (uint8_t)nup;
    c->env = e;
    for (int i = 0; i < nup; i++)
        setnilvalue(&c->up[i].tv);
    return c;
}

Closure* luaF_newLclosure(lua_State* L, int nup, Table* e, Proto* p)
{
    Closure* c = (Closure*)luaC_newobj(L, closuresize(nup), LUA_TFUNCTION);
    c->nupvalues = (uint8_t)nup;
    c->env = e;
    c->p = p;
    return c;
}

UpVal* luaF_findupval(lua_State* L, StkId level)
{
    UpVal** pp = &L->openupval;
    while (*pp != NULL && (*pp)->v >= level)
    {
        if ((*pp)->v == level)
            return *pp;
        pp = &(*pp)->nextopen;
    }
    UpVal* uv = (UpVal*)luaC_newobj(L, sizeof(UpVal), LUA_TUPVAL);
    uv->v = level;
    uv->nextopen = *pp;
    *pp = uv;
    return uv;
}

void luaF_close(lua_State* L, StkId level)
{
    while (L->openupval != NULL && L->openupval->v >= level)
    {
        UpVal* uv = L->openupval;
        L->openupval = uv->nextopen;
        setobj(&uv->value, uv->v);
        uv->v = &uv->value;
    }
}

/*
 * threads
 */

static void stack_init(lua_State* L1, lua_State* L)
{
    L1->base_ci = (CallInfo*)luaM_realloc(L, NULL, 0, BASIC_CI_SIZE * sizeof(CallInfo), L1->memcat);
    memset(L1->base_ci, 0, BASIC_CI_SIZE * sizeof(CallInfo));
    L1->ci = L1->base_ci;
    L1->size_ci = BASIC_CI_SIZE;
    L1->end_ci = L1->base_ci + L1->size_ci - 1;
    int n = BASIC_STACK_SIZE + EXTRA_STACK;
    L1->stack = (TValue*)luaM_realloc(L, NULL, 0, n * sizeof(TValue), L1->memcat);
    L1->stacksize = n;
    for (int i = 0; i < n; i++)
        setnilvalue(L1->stack + i);
    L1->top = L1->stack;
    L1->stack_last = L1->stack + (n - EXTRA_STACK) - 1;
    /* the base frame: a nil function slot, then the values the host pushes */
    CallInfo* ci = L1->ci;
    ci->func = L1->top;
    setnilvalue(L1->top++);
    ci->base = L1->base = L1->top;
    ci->top = L1->top + LUA_MINSTACK;
}

void luaE_initthread(lua_State* L1, lua_State* L)
{
    L1->global = L->global;
    L1->activememcat = L->activememcat;
    L1->nny = 1;
    stack_init(L1, L);
}

lua_State* luaE_newthread(lua_State* L)
{
    lua_State* L1 = (lua_State*)luaC_newobj(L, sizeof(lua_State), LUA_TTHREAD);
    luaE_initthread(L1, L);
    L1->gt = L->gt;
    return L1;
}

void luaE_freestack(lua_State* L, lua_State* L1)
{
    luaM_free(L, L1->base_ci, L1->size_ci * sizeof(CallInfo), L1->memcat);
    luaM_free(L, L1->stack, L1->stacksize * sizeof(TValue), L1->memcat);
}

/*
 * tables
 */

Table* luaH_new(lua_State* L, int narray, int nhash)
{
    Table* t = (Table*)luaC_newobj(L, sizeof(Table), LUA_TTABLE);
    if (narray > 0)
    {
        t->array = (TValue*)luaM_realloc(L, NULL, 0, narray * sizeof(TValue), t->memcat);
        for (int i = 0; i < narray; i++)
            setnilvalue(&t->array[i]);
        t->sizearray = narray;
    }
    if (nhash > 0)
    {
        int size = 4;
        while (size < nhash * 2)
            size *= 2;
        t->node = (LuaNode*)luaM_realloc(L, NULL, 0, size * sizeof(LuaNode), t->memcat);
        for (int i = 0; i < size; i++)
            setnilvalue(&t->node[i].key), setnilvalue(&t->node[i].val);
        t->sizenode = size;
    }
    return t;
}

static unsigned hashvalue(const TValue* k)
{
    uint64_t bits = 0;
    switch (k->tt)
    {
    case LUA_TSTRING:
        return tsvalue(k)->hash;
    case LUA_TNUMBER:
    {
        double n = nvalue(k) == 0 ? 0 : nvalue(k); /* -0 and 0 are one key */
        memcpy(&bits, &n, sizeof(n));
        break;
    }
    case LUA_TBOOLEAN:
        bits = (uint64_t)bvalue(k);
        break;
    case LUA_TLIGHTUSERDATA:
        bits = (uintptr_t)pvalue(k) ^ ((uint64_t)k->extra << 56);
        break;
    case LUA_TINTEGER:
        bits = (uint64_t)k->value.l;
        break;
    case LUA_TVECTOR:
        memcpy(&bits, k->value.v, 8);
        bits ^= (uint64_t)hashbytes((const char*)&k->value.v[2], 4);
        break;
    default:
        bits = (uintptr_t)gcvalue(k);
        break;
    }
    bits ^= bits >> 33;
    bits *= 0xff51afd7ed558ccdull;
    bits ^= bits >> 33;
    return (unsigned)bits;
}

/* the array index of a key, or 0 */
static int arrayindex(const TValue* key)
{
    if (ttisnumber(key))
    {
        double n = nvalue(key);
        if (n >= 1 && n <= INT32_MAX && n == (double)(int)n)
            return (int)n;
    }
    return 0;
}

static int findnode(Table* t, const TValue* key)
{
    if (t->sizenode == 0)
        return -1;
    unsigned mask = (unsigned)t->sizenode - 1;
    for (unsigned h = hashvalue(key) & mask;; h = (h + 1) & mask)
    {
        LuaNode* n = &t->node[h];
        if (ttisnil(&n->key))
            return -1;
        if (luaV_rawequalobj(&n->key, key))
            return (int)h;
    }
}

const TValue* luaH_get(Table* t, const TValue* key)
{
    int i = arrayindex(key);
    if (i > 0 && i <= t->sizearray)
        return &t->array[i - 1];
    int n = findnode(t, key);
    return n < 0 ? luaO_nilobject : &t->node[n].val;
}

const TValue* luaH_getstr(Table* t, TString* key)
{
    TValue k;
    setsvalue(&k, key);
    return luaH_get(t, &k);
}

const TValue* luaH_getnum(Table* t, int key)
{
    TValue k;
    setnvalue(&k, key);
    return luaH_get(t, &k);
}

static TValue* newkey(Table* t, const TValue* key)
{
    unsigned mask = (unsigned)t->sizenode - 1;
    unsigned h = hashvalue(key) & mask;
    while (!ttisnil(&t->node[h].key))
        h = (h + 1) & mask;
    setobj(&t->node[h].key, key);
    setnilvalue(&t->node[h].val);
    t->nodecount++;
    return &t->node[h].val;
}

/* rebuilds the hash part for the live entries and one more */
static void rehash(lua_State* L, Table* t)
{
    int live = 0;
    for (int i = 0; i < t->sizenode; i++)
        if (!ttisnil(&t->node[i].val))
            live++;
    int size = 4;
    while (size < (live + 1) * 2)
        size *= 2;
    LuaNode* old = t->node;
    int oldsize = t->sizenode;
    t->node = (LuaNode*)luaM_realloc(L, NULL, 0, size * sizeof(LuaNode), t->memcat);
    for (int i = 0; i < size; i++)
        setnilvalue(&t->node[i].key), setnilvalue(&t->node[i].val);
    t->sizenode = size;
    t->nodecount = 0;
    for (int i = 0; i < oldsize; i++)
        if (!ttisnil(&old[i].val))
            setobj(newkey(t, &old[i].key), &old[i].val);
    luaM_free(L, old, oldsize * sizeof(LuaNode), t->memcat);
}

/* grows the array part to hold key n, taking the entries of its new range from the hash part */
static void growarray(lua_State* L, Table* t, int n)
{
    int size = t->sizearray < 4 ? 4 : t->sizearray * 2;
    while (size < n)
        size *= 2;
    t->array = (TValue*)luaM_realloc(L, t->array, t->sizearray * sizeof(TValue), size * sizeof(TValue), t->memcat);
    int old = t->sizearray;
    t->sizearray = size;
    for (int i = old; i < size; i++)
    {
        TValue k;
        setnvalue(&k, i + 1);
        int h = findnode(t, &k);
        if (h >= 0)
        {
            setobj(&t->array[i], &t->node[h].val);
            setnilvalue(&t->node[h].val);
        }
        else
            setnilvalue(&t->array[i]);
    }
}

TValue* luaH_set(lua_State* L, Table* t, const TValue* key)
{
    int i = arrayindex(key);
    if (i > 0 && i <= t->sizearray)
        return &t->array[i - 1];
    int n = findnode(t, key);
    if (n >= 0)
        return &t->node[n].val;
    if (ttisnil(key))
        luaG_runerror(L, "table index is nil");
    if (ttisnumber(key) && nvalue(key) != nvalue(key))
        luaG_runerror(L, "table index is NaN");
    if (i > 0 && i == t->sizearray + 1)
    {
        growarray(L, t, i);
        return &t->array[i - 1];
    }
    if ((t->nodecount + 1) * 4 > t->sizenode * 3)
        rehash(L, t);
    return newkey(t, key);
}

TValue* luaH_setnum(lua_State* L, Table* t, int key)
{
    TValue k;
    setnvalue(&k, key);
    return luaH_set(L, t, &k);
}

int luaH_getn(Table* t)
{
    int j = t->sizearray;
    if (j > 0 && ttisnil(&t->array[j - 1]))
    {
        /* a border inside the array part */
        int i = 0;
        while (j - i > 1)
        {
            int m = (i + j) / 2;
            if (ttisnil(&t->array[m - 1]))
                j = m;
            else
                i = m;
        }
        return i;
    }
    while (t->sizenode > 0 && !ttisnil(luaH_getnum(t, j + 1)))
        j++;
    return j;
}

/* the traversal: slots 0..sizearray-1 of the array part, then those of the hash part */
int luaH_iter(Table* t, int iter, TValue* key, TValue* val)
{
    for (; iter < t->sizearray; iter++)
    {
        if (!ttisnil(&t->array[iter]))
        {
            setnvalue(key, iter + 1);
            setobj(val, &t->array[iter]);
            return iter + 1;
        }
    }
    for (int i = iter - t->sizearray; i < t->sizenode; i++)
    {
        LuaNode* n = &t->node[i];
        if (!ttisnil(&n->val))
        {
            setobj(key, &n->key);
            setobj(val, &n->val);
            return t->sizearray + i + 1;
        }
    }
    return -1;
}

int luaH_next(lua_State* L, Table* t, StkId key)
{
    int iter = 0;
    if (!ttisnil(key))
    {
        int i = arrayindex(key);
        if (i > 0 && i <= t->sizearray)
            iter = i;
        else
        {
            int n = findnode(t, key);
            if (n < 0)
                luaG_runerror(L, "invalid key to 'next'");
            iter = t->sizearray + n + 1;
        }
    }
    return luaH_iter(t, iter, key, key + 1) >= 0;
}

void luaH_clear(Table* t)
{
    for (int i = 0; i < t->sizearray; i++)
        setnilvalue(&t->array[i]);
    for (int i = 0; i < t->sizenode; i++)
        setnilvalue(&t->node[i].key), setnilvalue(&t->node[i].val);
    t->nodecount = 0;
}

Table* luaH_clone(lua_State* L, Table* t)
{
    Table* c = luaH_new(L, t->sizearray, 0);
    if (t->sizearray > 0)
        memcpy(c->array, t->array, t->sizearray * sizeof(TValue));
    if (t->sizenode > 0)
    {
        c->node = (LuaNode*)luaM_realloc(L, NULL, 0, t->sizenode * sizeof(LuaNode), c->memcat);
        memcpy(c->node, t->node, t->sizenode * sizeof(LuaNode));
        c->sizenode = t->sizenode;
        c->nodecount = t->nodecount;
    }
    c->metatable = t->metatable;
    return c;
}

/*
 * the collector
 */

typedef struct GCState
{
    lua_State* L;
    GCObject** gray;
    int ngray;
    int sizegray;
} GCState;

static void markobject(GCState* st, GCObject* o)
{
    if (o == NULL || o->marked)
        return;
    o->marked = 1;
    if (st->ngray == st->sizegray)
    {
        int size = st->sizegray ? st->sizegray * 2 : 64;
        st->gray = (GCObject**)luaM_realloc(st->L, st->gray, st->sizegray * sizeof(GCObject*), size * sizeof(GCObject*), 0);
        st->sizegray = size;
    }
    st->gray[st->ngray++] = o;
}

static void markvalue(GCState* st, const TValue* o)
{
    if (iscollectable(o))
        markobject(st, gcvalue(o));
}

static void markthread(GCState* st, lua_State* th)
{
    markobject(st, (GCObject*)th->gt);
    markobject(st, (GCObject*)th->namecall);
    /* every live value is below the top: the registers of running Luau functions too */
    for (StkId o = th->stack; o < th->top; o++)
        markvalue(st, o);
    for (StkId o = th->top; o < th->stack + th->stacksize; o++)
        setnilvalue(o); /* no stale values above it */
    for (UpVal* uv = th->openupval; uv; uv = uv->nextopen)
        markobject(st, (GCObject*)uv);
}

static void traverse(GCState* st, GCObject* o)
{
    switch (o->tt)
    {
    case LUA_TTABLE:
    {
        Table* t = (Table*)o;
        markobject(st, (GCObject*)t->metatable);
        for (int i = 0; i < t->sizearray; i++)
            markvalue(st, &t->array[i]);
        for (int i = 0; i < t->sizenode; i++)
            if (!ttisnil(&t->node[i].val))
                markvalue(st, &t->node[i].key), markvalue(st, &t->node[i].val);
        break;
    }
    case LUA_TFUNCTION:
    {
        Closure* c = (Closure*)o;
        markobject(st, (GCObject*)c->env);
        markobject(st, (GCObject*)c->p);
        for (int i = 0; i < c->nupvalues; i++)
        {
            if (c->isC)
                markvalue(st, &c->up[i].tv);
            else
                markobject(st, (GCObject*)c->up[i].ref);
        }
        break;
    }
    case LUA_TUSERDATA:
        markobject(st, (GCObject*)((Udata*)o)->metatable);
        break;
    case LUA_TTHREAD:
        markthread(st, (lua_State*)o);
        break;
    case LUA_TUPVAL:
        markvalue(st, ((UpVal*)o)->v);
        break;
    case LUA_TPROTO:
    {
        Proto* p = (Proto*)o;
        markobject(st, (GCObject*)p->source);
        markobject(st, (GCObject*)p->debugname);
        for (int i = 0; i < p->sizek; i++)
            markvalue(st, &p->k[i]);
        for (int i = 0; i < p->sizep; i++)
            markobject(st, (GCObject*)p->p[i]);
        for (int i = 0; i < p->sizelocvars; i++)
            markobject(st, (GCObject*)p->locvars[i].varname);
        for (int i = 0; i < p->sizeupvalues; i++)
            markobject(st, (GCObject*)p->upvalues[i]);
        break;
    }
    default:
        break;
    }
}

static size_t abslinesize(Proto* p)
{
    return p->lineinfo ? (size_t)(((p->sizecode - 1) >> p->linegaplog2) + 1) : 0;
}

static void freeobj(lua_State* L, GCObject* o)
{
    size_t size = 0;
    uint8_t cat = o->memcat;
    switch (o->tt)
    {
    case LUA_TSTRING:
        size = sizeof(TString) + ((TString*)o)->len + 1;
        break;
    case LUA_TUSERDATA:
        size = sizeof(Udata) + ((Udata*)o)->len;
        break;
    case LUA_TBUFFER:
        size = sizeof(Buffer) + ((Buffer*)o)->len;
        break;
    case LUA_TUPVAL:
        size = sizeof(UpVal);
        break;
    case LUA_TTABLE:
    {
        Table* t = (Table*)o;
        luaM_free(L, t->array, t->sizearray * sizeof(TValue), cat);
        luaM_free(L, t->node, t->sizenode * sizeof(LuaNode), cat);
        size = sizeof(Table);
        break;
    }
    case LUA_TFUNCTION:
    {
        Closure* c = (Closure*)o;
        if (c->debugname)
            luaM_free(L, c->debugname, strlen(c->debugname) + 1, cat);
        size = closuresize(c->nupvalues);
        break;
    }
    case LUA_TPROTO:
    {
        Proto* p = (Proto*)o;
        luaM_free(L, p->code, p->sizecode * sizeof(Instruction), cat);
        luaM_free(L, p->k, p->sizek * sizeof(TValue), cat);
        luaM_free(L, p->p, p->sizep * sizeof(Proto*), cat);
        if (p->lineinfo)
            luaM_free(L, p->lineinfo, p->sizecode, cat);
        luaM_free(L, p->abslineinfo, abslinesize(p) * sizeof(int), cat);
        luaM_free(L, p->locvars, p->sizelocvars * sizeof(LocVar), cat);
        luaM_free(L, p->upvalues, p->sizeupvalues * sizeof(TString*), cat);
        size = sizeof(Proto);
        break;
    }
    case LUA_TTHREAD:
    {
        lua_State* L1 = (lua_State*)o;
        if (L->global->cb.userthread)
            L->global->cb.userthread(NULL, L1);
        luaE_freestack(L, L1);
        size = sizeof(lua_State);
        break;
    }
    }
    luaM_free(L, o, size, cat);
}

/* runs the destructor of a userdata that is about to be freed */
static void udatadtor(lua_State* L, Udata* u)
{
    if (u->tag == UTAG_IDTOR)
    {
        if (u->dtor)
            u->dtor(u->data);
    }
    else if (u->tag < LUA_UTAG_LIMIT && L->global->udatagc[u->tag])
        L->global->udatagc[u->tag](L, u->data);
}

void luaC_fullgc(lua_State* L)
{
    global_State* g = L->global;
    GCState st = {L, NULL, 0, 0};
    /* roots */
    markobject(&st, (GCObject*)g->mainthread);
    markobject(&st, (GCObject*)L);
    markvalue(&st, &g->registry);
    for (int i = 0; i < LUA_T_COUNT; i++)
        markobject(&st, (GCObject*)g->mt[i]);
    for (int i = 0; i < LUA_UTAG_LIMIT; i++)
        markobject(&st, (GCObject*)g->udatamt[i]);
    for (int i = 0; i < LUA_LUTAG_LIMIT; i++)
        markobject(&st, (GCObject*)g->lightuserdataname[i]);
    for (int i = 0; i < TM_N; i++)
        markobject(&st, (GCObject*)g->tmname[i]);
    markobject(&st, (GCObject*)g->memerrmsg);
    while (st.ngray > 0)
        traverse(&st, st.gray[--st.ngray]);
    luaM_free(L, st.gray, st.sizegray * sizeof(GCObject*), 0);
    ((GCObject*)g->mainthread)->marked = 0; /* the main thread is not in the object list */

    /* weak references to dead objects give nil */
    for (int i = 0; i < g->sizeweakrefs; i++)
        if (g->weakused[i] && iscollectable(&g->weakrefs[i]) && !gcvalue(&g->weakrefs[i])->marked)
            setnilvalue(&g->weakrefs[i]);

    /* dead threads close their upvalues before anything is freed */
    for (GCObject* o = g->allgc; o; o = o->next)
        if (!o->marked && o->tt == LUA_TTHREAD)
            luaF_close((lua_State*)o, ((lua_State*)o)->stack);
    for (GCObject* o = g->allgc; o; o = o->next)
        if (!o->marked && o->tt == LUA_TUSERDATA)
            udatadtor(L, (Udata*)o);

    GCObject** p = &g->allgc;
    while (*p)
    {
        GCObject* o = *p;
        if (o->marked)
        {
            o->marked = 0;
            p = &o->next;
        }
        else
        {
            *p = o->next;
            freeobj(L, o);
        }
    }
}

void luaC_freeall(lua_State* L)
{
    global_State* g = L->global;
    for (GCObject* o = g->allgc; o; o = o->next)
        if (o->tt == LUA_TUSERDATA)
            udatadtor(L, (Udata*)o);
    while (g->allgc)
    {
        GCObject* o = g->allgc;
        g->allgc = o->next;
        freeobj(L, o);
    }
}
