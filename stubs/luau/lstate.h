/*
 * lstate.h: the internals of a plain stand-in for the Luau VM (objects, states, calls, errors),
 * because no registry here serves Luau. Names follow Luau's internal headers where Luau has them;
 * the layouts are the stand-in's own.
 */
#pragma once

#include "lua.h"

#include <setjmp.h>
#include <string.h>

typedef uint32_t Instruction;

/* internal type tags, after the public ones */
#define LUA_TPROTO LUA_T_COUNT
#define LUA_TUPVAL (LUA_T_COUNT + 1)

/* proto flags */
#define LPF_NATIVE_MODULE (1 << 0)
#define LPF_NATIVE_COLD (1 << 1)
#define LPF_NATIVE_FUNCTION (1 << 2)
#define LPF_INLINABLE (1 << 3)
#define LPF_USES_EXPORT (1 << 4)

/* the tag of userdata made by lua_newuserdatadtor */
#define UTAG_IDTOR LUA_UTAG_LIMIT
#define ATOM_UNDEF (-32768)

typedef struct GCObject GCObject;

#define CommonHeader \
    GCObject* next; \
    uint8_t tt; \
    uint8_t marked; \
    uint8_t memcat

struct GCObject
{
    CommonHeader;
};

typedef union Value
{
    GCObject* gc;
    void* p;
    double n;
    int b;
    int64_t l;
    float v[3];
} Value;

typedef struct TValue
{
    Value value;
    int extra; /* the tag of a light userdata */
    int tt;
} TValue;

typedef TValue* StkId;

typedef struct TString
{
    CommonHeader;
    int16_t atom;
    unsigned hash;
    size_t len;
    char data[];
} TString;

typedef struct Table Table;

typedef struct Udata
{
    CommonHeader;
    uint8_t tag;
    Table* metatable;
    void (*dtor)(void*);
    size_t len;
    _Alignas(16) char data[];
} Udata;

typedef struct Buffer
{
    CommonHeader;
    size_t len;
    _Alignas(16) char data[];
} Buffer;

typedef struct LocVar
{
    struct TString* varname;
    int startpc; /* first pc where the variable is live */
    int endpc;   /* first pc where the variable is dead */
    uint8_t reg;
} LocVar;

typedef struct Proto
{
    CommonHeader;
    uint8_t numparams;
    uint8_t nups;
    uint8_t is_vararg;
    uint8_t maxstacksize;
    uint8_t flags;
    uint8_t linegaplog2;
    uint8_t ismain;
    int sizecode;
    int sizek;
    int sizep;
    int sizelocvars;
    int sizeupvalues;
    int linedefined;
    Instruction* code;
    TValue* k;
    struct Proto** p;
    uint8_t* lineinfo;  /* NULL without line information */
    int* abslineinfo;
    LocVar* locvars;
    TString** upvalues;
    TString* source;
    TString* debugname;
} Proto;

typedef struct UpVal
{
    CommonHeader;
    TValue* v;     /* the stack slot while open, else &value */
    TValue value;
    struct UpVal* nextopen;
} UpVal;

typedef union UpvalSlot
{
    TValue tv;   /* C closures hold their upvalues */
    UpVal* ref;  /* Luau closures refer to theirs */
} UpvalSlot;

typedef struct Closure
{
    CommonHeader;
    uint8_t isC;
    uint8_t nupvalues;
    Table* env;
    lua_CFunction f;
    lua_Continuation cont;
    char* debugname;
    Proto* p;
    UpvalSlot up[];
} Closure;

typedef struct LuaNode
{
    TValue key;
    TValue val;
} LuaNode;

struct Table
{
    CommonHeader;
    uint8_t readonly;
    int sizearray;
    int sizenode; /* 0 or a power of 2 */
    int nodecount;
    Table* metatable;
    TValue* array;
    LuaNode* node;
};

/* call info flags */
#define CIST_LUA (1 << 0)
#define CIST_FRESH (1 << 1)  /* entered from C: execution returns to C when it ends */
#define CIST_YPCALL (1 << 2) /* a C function inside a yieldable protected call */

typedef struct CallInfo
{
    StkId func;
    StkId base;
    StkId top;
    const Instruction* savedpc;
    int nresults;
    int flags;
    int nargs;
    /* the yieldable protected call of a C function */
    ptrdiff_t ypoldtop;
    ptrdiff_t ypolderrfunc;
} CallInfo;

struct lua_jmpbuf
{
    struct lua_jmpbuf* prev;
    jmp_buf b;
    volatile int status;
};

/* metamethods */
typedef enum
{
    TM_INDEX,
    TM_NEWINDEX,
    TM_NAMECALL,
    TM_EQ,
    TM_LT,
    TM_LE,
    TM_LEN,
    TM_CONCAT,
    TM_TOSTRING,
    TM_TYPE,
    TM_N
} TMS;

typedef struct global_State
{
    lua_Alloc frealloc;
    void* ud;
    size_t totalbytes;
    size_t memcatbytes[LUA_MEMORY_CATEGORIES];
    GCObject* allgc;
    struct lua_State* mainthread;
    TValue registry;
    int nextref;
    int* freerefs;
    int nfreerefs;
    int sizefreerefs;
    TValue* weakrefs;
    uint8_t* weakused;
    int sizeweakrefs;
    Table* mt[LUA_T_COUNT];
    Table* udatamt[LUA_UTAG_LIMIT];
    lua_Destructor udatagc[LUA_UTAG_LIMIT];
    TString* lightuserdataname[LUA_LUTAG_LIMIT];
    TString* tmname[TM_N];
    TString* memerrmsg;
    lua_Callbacks cb;
    uintptr_t ptrenckey[4];
    int gcrunning;
    int gcgoal;
    int gcstepmul;
    int gcstepsize;
    TValue pseudotemp;
    char tracebuf[4096];
} global_State;

struct lua_State
{
    CommonHeader;
    uint8_t status;
    uint8_t activememcat;
    global_State* global;
    StkId top;
    StkId base; /* the base of the running function, for the API */
    StkId stack;
    StkId stack_last; /* the last usable slot; EXTRA_STACK slots follow it */
    int stacksize;
    CallInfo* ci;
    CallInfo* base_ci;
    CallInfo* end_ci;
    int size_ci;
    int nCcalls;
    int nny; /* non-yieldable calls in progress */
    struct lua_jmpbuf* errorJmp;
    ptrdiff_t errfunc;
    UpVal* openupval;
    Table* gt;
    TString* namecall;
    void* userdata;
};

#define EXTRA_STACK 5
#define BASIC_STACK_SIZE (2 * LUA_MINSTACK)
#define BASIC_CI_SIZE 8
#define MAXTAGLOOP 100

/* values */
#define ttype(o) ((o)->tt)
#define ttisnil(o) (ttype(o) == LUA_TNIL)
#define ttisnumber(o) (ttype(o) == LUA_TNUMBER)
#define ttisstring(o) (ttype(o) == LUA_TSTRING)
#define ttistable(o) (ttype(o) == LUA_TTABLE)
#define ttisfunction(o) (ttype(o) == LUA_TFUNCTION)
#define ttisuserdata(o) (ttype(o) == LUA_TUSERDATA)
#define ttisthread(o) (ttype(o) == LUA_TTHREAD)
#define ttisboolean(o) (ttype(o) == LUA_TBOOLEAN)
#define iscollectable(o) (ttype(o) >= LUA_TSTRING)
#define l_isfalse(o) (ttisnil(o) || (ttisboolean(o) && (o)->value.b == 0))

#define gcvalue(o) ((o)->value.gc)
#define nvalue(o) ((o)->value.n)
#define bvalue(o) ((o)->value.b)
#define pvalue(o) ((o)->value.p)
#define tsvalue(o) ((TString*)(o)->value.gc)
#define hvalue(o) ((Table*)(o)->value.gc)
#define clvalue(o) ((Closure*)(o)->value.gc)
#define uvalue(o) ((Udata*)(o)->value.gc)
#define bufvalue(o) ((Buffer*)(o)->value.gc)
#define thvalue(o) ((lua_State*)(o)->value.gc)
#define ptvalue(o) ((Proto*)(o)->value.gc)

#define setnilvalue(obj) ((obj)->tt = LUA_TNIL)
#define setnvalue(obj, x) ((obj)->value.n = (x), (obj)->tt = LUA_TNUMBER)
#define setbvalue(obj, x) ((obj)->value.b = (x), (obj)->tt = LUA_TBOOLEAN)
#define setgcvalue(obj, x, t) ((obj)->value.gc = (GCObject*)(x), (obj)->tt = (t))
#define setsvalue(obj, x) setgcvalue(obj, x, LUA_TSTRING)
#define sethvalue(obj, x) setgcvalue(obj, x, LUA_TTABLE)
#define setclvalue(obj, x) setgcvalue(obj, x, LUA_TFUNCTION)
#define setuvalue(obj, x) setgcvalue(obj, x, LUA_TUSERDATA)
#define setthvalue(obj, x) setgcvalue(obj, x, LUA_TTHREAD)
#define setobj(o1, o2) (*(o1) = *(o2))

#define getstr(ts) ((ts)->data)

#define savestack(L, p) ((char*)(p) - (char*)(L)->stack)
#define restorestack(L, n) ((TValue*)((char*)(L)->stack + (n)))
#define saveci(L, p) ((char*)(p) - (char*)(L)->base_ci)
#define restoreci(L, n) ((CallInfo*)((char*)(L)->base_ci + (n)))

#define isLua(ci) ((ci)->flags & CIST_LUA)
#define curr_func(L) (clvalue((L)->ci->func))

extern const TValue luaO_nilobject_;
#define luaO_nilobject (&luaO_nilobject_)
extern const char* const luaT_typenames[];

/* API checks: see luau_asserthandler in lua.h */
int luau_apicheckfailed(const char* expression, const char* file, int line, const char* function);
#define api_check(L, e) ((e) || luau_apicheckfailed(#e, __FILE__, __LINE__, __func__))
#define api_checknelems(L, n) api_check(L, (n) <= ((L)->top - (L)->base))

/* the boolean flags that the stand-in reads */
extern int FFlag_LuauCoverageSaturate;

/* lapi.c: the value at a stack index or pseudo-index */
TValue* luaA_toobject(lua_State* L, int idx);

/* lgc.c: memory, objects and the collector */
void* luaM_realloc(lua_State* L, void* block, size_t osize, size_t nsize, uint8_t memcat);
#define luaM_free(L, b, s, cat) luaM_realloc(L, (b), (s), 0, (cat))
GCObject* luaC_newobj(lua_State* L, size_t sz, uint8_t tt);
void luaC_fullgc(lua_State* L);
void luaC_freeall(lua_State* L);
TString* luaS_newlstr(lua_State* L, const char* str, size_t l);
#define luaS_new(L, s) luaS_newlstr(L, s, strlen(s))
void luaS_rehash(TString* ts);
int luaS_eq(const TString* a, const TString* b);
Udata* luaU_newudata(lua_State* L, size_t s, int tag);
Buffer* luaB_newbuffer(lua_State* L, size_t s);
Proto* luaF_newproto(lua_State* L);
Closure* luaF_newCclosure(lua_State* L, int nup, Table* e);
Closure* luaF_newLclosure(lua_State* L, int nup, Table* e, Proto* p);
UpVal* luaF_findupval(lua_State* L, StkId level);
void luaF_close(lua_State* L, StkId level);
lua_State* luaE_newthread(lua_State* L);
void luaE_initthread(lua_State* L1, lua_State* L);
void luaE_freestack(lua_State* L, lua_State* L1);

/* ltable */
Table* luaH_new(lua_State* L, int narray, int nhash);
const TValue* luaH_get(Table* t, const TValue* key);
const TValue* luaH_getstr(Table* t, TString* key);
const TValue* luaH_getnum(Table* t, int key);
TValue* luaH_set(lua_State* L, Table* t, const TValue* key);
TValue* luaH_setnum(lua_State* L, Table* t, int key);
int luaH_getn(Table* t);
int luaH_next(lua_State* L, Table* t, StkId key);
int luaH_iter(Table* t, int iter, TValue* key, TValue* val);
void luaH_clear(Table* t);
Table* luaH_clone(lua_State* L, Table* t);

/* ldo.c: calls, errors, coroutines */
typedef void (*Pfunc)(lua_State* L, void* ud);
void luaD_throw(lua_State* L, int errcode);
int luaD_rawrunprotected(lua_State* L, Pfunc f, void* ud);
int luaD_pcall(lua_State* L, Pfunc func, void* u, ptrdiff_t oldtop, ptrdiff_t ef);
void luaD_call(lua_State* L, StkId func, int nresults);
void luaD_callny(lua_State* L, StkId func, int nresults);
int luaD_precall(lua_State* L, StkId func, int nresults);
void luaD_poscall(lua_State* L, StkId firstResult);
void luaD_reallocstack(lua_State* L, int newsize);
void luaD_growstack(lua_State* L, int n);
#define luaD_checkstack(L, n) \
    if ((char*)(L)->stack_last - (char*)(L)->top <= (n) * (int)sizeof(TValue)) \
        luaD_growstack(L, n);
CallInfo* luaD_growCI(lua_State* L);
void luaD_seterrorobj(lua_State* L, int errcode, StkId oldtop);
#define PCRLUA 0
#define PCRC 1
#define PCRYIELD 2

/* lvm.c: the interpreter and loading */
void luaV_execute(lua_State* L);
void luaV_gettable(lua_State* L, const TValue* t, TValue* key, StkId val);
void luaV_settable(lua_State* L, const TValue* t, TValue* key, StkId val);
int luaV_equalobj(lua_State* L, const TValue* t1, const TValue* t2);
int luaV_rawequalobj(const TValue* t1, const TValue* t2);
int luaV_lessthan(lua_State* L, const TValue* l, const TValue* r);
int luaV_lessequal(lua_State* L, const TValue* l, const TValue* r);
void luaV_concat(lua_State* L, int total);
const TValue* luaV_tonumber(const TValue* obj, TValue* n);
int luaV_tostring(lua_State* L, StkId obj);
const TValue* luaT_gettmbyobj(lua_State* L, const TValue* o, TMS event);
Table* luaT_getmetatable(lua_State* L, const TValue* o);
const char* luaT_objtypename(lua_State* L, const TValue* o);
void luaV_rawset(lua_State* L, Table* t, const TValue* key, const TValue* val);

/* ldebug.c: errors and debug information */
void luaG_runerror(lua_State* L, const char* fmt, ...);
void luaG_errormsg(lua_State* L);
void luaG_typeerror(lua_State* L, const TValue* o, const char* op);
void luaG_indexerror(lua_State* L, const TValue* o, const TValue* key);
void luaG_aritherror(lua_State* L, const TValue* p1, const TValue* p2, const char* op);
void luaG_concaterror(lua_State* L, const TValue* p1, const TValue* p2);
void luaG_ordererror(lua_State* L, const TValue* p1, const TValue* p2, const char* op);
void luaG_readonlyerror(lua_State* L);
int luaG_getline(Proto* p, int pc);
int luaG_currentline(CallInfo* ci);
const char* luaO_chunkid(char* buf, size_t buflen, const char* source, size_t srclen);
const char* luaO_pushvfstring(lua_State* L, const char* fmt, va_list argp);
