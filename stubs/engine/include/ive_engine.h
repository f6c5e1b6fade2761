// Stand-in for the InstaVoIP voice engine (stubs/engine), not the real engine: a plain in-memory
// engine with no SIP, RTP or media, behind the headers that the com.minovex.instavoip binding names.
// Every ive_api_*.h includes this file. ive_gen.h (generated at build time by gen/GenHeader.java)
// declares each class and member the binding calls, with default bodies; the classes below
// override what the app uses:
//  - version and user agent; init/cleanUp; licence loads always refuse
//  - the info tree (dotted paths, "voip.accounts[0].sip.proxy.address"), kept as a JSON-like tree
//    and given back as JSON; SipAccountConfig objects are views of voip.accounts[i]
//  - accounts register through the account-status callback (an account without user or proxy
//    fails with PROXY_ERROR); lines and calls report through the phone-line handler callbacks,
//    from the engine's own thread, as the real engine does; other events go out as interface events
//  - a far end driven by stubs.engine.EngineControl (namespace ive_stub::control below)
#pragma once
#include "ive_gen.h"
#include <mutex>
#include <vector>

// Callback objects are held by strong global references: JavaCPP's weak ones would let a GC drop
// listeners that nothing else in Java keeps (on Android it holds them strongly itself). Those made
// for a phone-line handler are released with it (IJniPhoneLineHandler::Factory::destroy), which
// frees their JavaCPP callback slots (10 per callback class) for the next handler.
namespace ive_stub {
struct Kept { unsigned group; jobject ref; };
static std::mutex& keptLock = *new std::mutex();
static std::vector<Kept>& kept = *new std::vector<Kept>();
static unsigned keptGroup = 0;
static JavaVM* javaVm = nullptr;
static jobject keepStrong(JNIEnv* env, jobject obj) {
    std::lock_guard<std::mutex> g(keptLock);
    if (!javaVm) env->GetJavaVM(&javaVm);
    if (obj) kept.push_back(Kept{keptGroup, env->NewGlobalRef(obj)});
    return obj;
}
static void releaseKept(unsigned group) {
    JNIEnv* env = nullptr;
    if (!group || !javaVm || javaVm->GetEnv((void**)&env, JNI_VERSION_1_6) != JNI_OK) return;
    std::vector<jobject> refs;
    {
        std::lock_guard<std::mutex> g(keptLock);
        for (auto it = kept.begin(); it != kept.end();) {
            if (it->group == group) { refs.push_back(it->ref); it = kept.erase(it); } else ++it;
        }
    }
    for (jobject ref : refs) {
        jmethodID deallocate = env->GetMethodID(env->GetObjectClass(ref), "deallocate", "()V");
        if (deallocate) env->CallVoidMethod(ref, deallocate);
        if (env->ExceptionCheck()) env->ExceptionClear();
        env->DeleteGlobalRef(ref);
    }
}
}
#define NewWeakGlobalRef(obj) NewWeakGlobalRef(ive_stub::keepStrong(env, obj))
#include <algorithm>
#include <chrono>
#include <cstring>
#include <condition_variable>
#include <cstdio>
#include <cstdlib>
#include <fstream>
#include <functional>
#include <memory>
#include <sstream>
#include <string>
#include <thread>
#include <vector>

namespace ive_stub {
using namespace minovex::instavoip;
using minovex::instavoip::ve::IAnalogChannel;
using minovex::instavoip::ve::IAudioCodecInfo_Codec;
typedef minovex::instavoip::ICall CmCall;
typedef minovex::instavoip::plm::ICall PlmCall;

// Engine state lives on the heap and is never destroyed: static destructors run at process exit
// while the engine thread still waits on its condition variable.
static std::recursive_mutex& mu = *new std::recursive_mutex();
typedef std::lock_guard<std::recursive_mutex> Guard;

// ---- engine thread: everything reported to Java comes from here -------------------------------
struct Worker {
    std::mutex m;
    std::condition_variable cv;
    std::multimap<std::chrono::steady_clock::time_point, std::function<void()>> q;
    bool started = false;
    unsigned generation = 0;

    void post(int delayMs, std::function<void()> f) {
        std::lock_guard<std::mutex> g(m);
        if (!started) {
            started = true;
            std::thread([this] { run(); }).detach();
        }
        q.emplace(std::chrono::steady_clock::now() + std::chrono::milliseconds(delayMs), std::move(f));
        cv.notify_all();
    }
    void run() {
        std::unique_lock<std::mutex> l(m);
        for (;;) {
            if (q.empty()) { cv.wait(l); continue; }
            auto due = q.begin()->first;
            if (std::chrono::steady_clock::now() < due) { cv.wait_until(l, due); continue; }
            std::function<void()> f = std::move(q.begin()->second);
            q.erase(q.begin());
            l.unlock();
            try { f(); } catch (...) { }  // a Java exception thrown in a callback ends here
            l.lock();
        }
    }
    void clear() { std::lock_guard<std::mutex> g(m); q.clear(); }
};
static Worker& worker = *new Worker();
static Worker& driverWorker = *new Worker();

// ---- info tree ---------------------------------------------------------------------------------
struct Node;
typedef std::shared_ptr<Node> NodeP;
struct Node {
    enum Kind { NUL, BOOL, NUM, STR, OBJ, ARR } kind = NUL;
    bool b = false;
    long long n = 0;
    std::string s;
    std::vector<std::pair<std::string, NodeP>> obj;
    std::vector<NodeP> arr;

    NodeP child(const std::string& key, bool create) {
        for (auto& kv : obj) if (kv.first == key) return kv.second;
        if (!create) return nullptr;
        if (kind != OBJ) { kind = OBJ; arr.clear(); }
        obj.emplace_back(key, std::make_shared<Node>());
        return obj.back().second;
    }
    void remove(const std::string& key) {
        for (auto it = obj.begin(); it != obj.end(); ++it) if (it->first == key) { obj.erase(it); return; }
    }
};

// "a.b[2].c" relative to root; create fills in missing objects and array slots
static NodeP resolve(NodeP root, const std::string& path, bool create) {
    NodeP cur = root;
    std::stringstream ss(path);
    std::string seg;
    while (cur && std::getline(ss, seg, '.')) {
        if (seg.empty()) continue;
        size_t br = seg.find('[');
        std::string key = seg.substr(0, br);
        if (!key.empty()) cur = cur->child(key, create);
        while (cur && br != std::string::npos) {
            size_t end = seg.find(']', br);
            size_t idx = std::strtoul(seg.substr(br + 1, end - br - 1).c_str(), nullptr, 10);
            if (cur->kind != Node::ARR) {
                if (!create) return nullptr;
                cur->kind = Node::ARR; cur->obj.clear();
            }
            if (idx >= cur->arr.size()) {
                if (!create) return nullptr;
                while (cur->arr.size() <= idx) cur->arr.push_back(std::make_shared<Node>());
            }
            cur = cur->arr[idx];
            br = seg.find('[', end);
        }
    }
    return cur;
}

static void quote(std::string& out, const std::string& s) {
    out += '"';
    for (char c : s) {
        switch (c) {
            case '"': out += "\\\""; break;
            case '\\': out += "\\\\"; break;
            case '\n': out += "\\n"; break;
            case '\r': out += "\\r"; break;
            case '\t': out += "\\t"; break;
            default:
                if ((unsigned char)c < 0x20) { char b[8]; snprintf(b, sizeof b, "\\u%04x", c); out += b; }
                else out += c;
        }
    }
    out += '"';
}
static void toJson(const NodeP& n, std::string& out) {
    switch (n->kind) {
        case Node::NUL: out += "null"; break;
        case Node::BOOL: out += n->b ? "true" : "false"; break;
        case Node::NUM: out += std::to_string(n->n); break;
        case Node::STR: quote(out, n->s); break;
        case Node::OBJ:
            out += '{';
            for (size_t i = 0; i < n->obj.size(); i++) {
                if (i) out += ',';
                quote(out, n->obj[i].first); out += ':'; toJson(n->obj[i].second, out);
            }
            out += '}';
            break;
        case Node::ARR:
            out += '[';
            for (size_t i = 0; i < n->arr.size(); i++) { if (i) out += ','; toJson(n->arr[i], out); }
            out += ']';
            break;
    }
}
struct JsonReader {
    const std::string& t; size_t p = 0;
    explicit JsonReader(const std::string& text) : t(text) {}
    void ws() { while (p < t.size() && isspace((unsigned char)t[p])) p++; }
    void expect(char c) { ws(); if (p >= t.size() || t[p] != c) throw std::runtime_error("bad JSON in info tree"); p++; }
    std::string str() {
        expect('"');
        std::string r;
        while (p < t.size() && t[p] != '"') {
            char c = t[p++];
            if (c == '\\' && p < t.size()) {
                char e = t[p++];
                if (e == 'n') r += '\n'; else if (e == 't') r += '\t'; else if (e == 'r') r += '\r';
                else if (e == 'u') { r += (char)std::strtol(t.substr(p, 4).c_str(), nullptr, 16); p += 4; }
                else r += e;
            } else r += c;
        }
        expect('"');
        return r;
    }
    NodeP value() {
        ws();
        NodeP n = std::make_shared<Node>();
        if (p >= t.size()) throw std::runtime_error("bad JSON in info tree");
        char c = t[p];
        if (c == '{') {
            p++; n->kind = Node::OBJ; ws();
            if (t[p] == '}') { p++; return n; }
            for (;;) {
                std::string k = str(); expect(':');
                n->obj.emplace_back(k, value()); ws();
                if (t[p] == ',') { p++; continue; }
                expect('}'); return n;
            }
        } else if (c == '[') {
            p++; n->kind = Node::ARR; ws();
            if (t[p] == ']') { p++; return n; }
            for (;;) {
                n->arr.push_back(value()); ws();
                if (t[p] == ',') { p++; continue; }
                expect(']'); return n;
            }
        } else if (c == '"') { n->kind = Node::STR; n->s = str();
        } else if (t.compare(p, 4, "true") == 0) { n->kind = Node::BOOL; n->b = true; p += 4;
        } else if (t.compare(p, 5, "false") == 0) { n->kind = Node::BOOL; p += 5;
        } else if (t.compare(p, 4, "null") == 0) { p += 4;
        } else { char* e; n->kind = Node::NUM; n->n = std::strtoll(t.c_str() + p, &e, 10); p = e - t.c_str(); }
        return n;
    }
};

static thread_local std::string scratch;  // returned strings live until the next call on the thread

static void setStr(NodeP n, const char* v) { n->kind = Node::STR; n->s = v ? v : ""; n->obj.clear(); n->arr.clear(); }
static void setNum(NodeP n, long long v) { n->kind = Node::NUM; n->n = v; n->obj.clear(); n->arr.clear(); }
static void setBool(NodeP n, bool v) { n->kind = Node::BOOL; n->b = v; n->obj.clear(); n->arr.clear(); }
static const char* getStr(NodeP root, const char* path) {
    Guard g(mu);
    NodeP n = resolve(root, path ? path : "", false);
    if (!n) return "";
    if (n->kind == Node::STR) { scratch = n->s; return scratch.c_str(); }
    scratch.clear();
    if (n->kind != Node::NUL) toJson(n, scratch);
    return scratch.c_str();
}
static int getNum(NodeP root, const char* path, int def) {
    Guard g(mu);
    NodeP n = resolve(root, path ? path : "", false);
    if (!n) return def;
    if (n->kind == Node::NUM) return (int)n->n;
    if (n->kind == Node::BOOL) return n->b;
    if (n->kind == Node::STR && !n->s.empty()) { char* e; long v = std::strtol(n->s.c_str(), &e, 10); if (!*e) return (int)v; }
    return def;
}
static bool getBool(NodeP root, const char* path, bool def) {
    Guard g(mu);
    NodeP n = resolve(root, path ? path : "", false);
    if (!n) return def;
    if (n->kind == Node::BOOL) return n->b;
    if (n->kind == Node::NUM) return n->n != 0;
    if (n->kind == Node::STR) return n->s == "true" || n->s == "1";
    return def;
}

// ---- engine state ------------------------------------------------------------------------------
struct LineImpl; struct AccountImpl; struct JniHandlerImpl;

struct State {
    NodeP tree;
    bool initialized = false;
    int samplingRate = 0;
    std::string userAgent;
    std::string interfaceHint;
    std::vector<AccountImpl*> accounts;
    std::vector<LineImpl*> lines;
    JniHandlerImpl* handler = nullptr;
    int driverMode = 0;
    bool driverRunning = false;
    int answerDelayMs = 400;
    std::vector<std::pair<std::string, std::string>> sentChats;
    int certificates = 0;
    bool sipStarted = false;
    unsigned session = 0;
};
static State& st = *new State();

static const char* engineVersion() {
    static std::string v = std::string("4.0-standin (built ") + __DATE__ + ")";
    return v.c_str();
}
static NodeP voip() { return resolve(st.tree, "voip", true); }
static NodeP accountsNode() {
    NodeP a = resolve(st.tree, "voip.accounts", true);
    if (a->kind != Node::ARR) { a->kind = Node::ARR; a->obj.clear(); }
    return a;
}
static void resetTree() {
    st.tree = std::make_shared<Node>();
    st.tree->kind = Node::OBJ;
    setStr(resolve(st.tree, "voip.version", true), engineVersion());
    accountsNode();
}

// ---- phone-line handler: one C function pointer per event (set from Java) ----------------------
struct JniHandlerImpl : IJniPhoneLineHandler {
    unsigned keptGroup = 0;
    IAnalogChannel* (*getAnalogChannel)(unsigned char) = nullptr;
    void (*startAnalogDriver)() = nullptr;
    void (*stopAnalogDriver)() = nullptr;
    void (*accountStatus)(unsigned char, const IAccount_Status&) = nullptr;
    void (*accountError)(unsigned char, const IAccount_Error&) = nullptr;
    void (*callIncomingRinging)(ILine&, PlmCall&, unsigned char) = nullptr;
    void (*callOutgoing)(ILine&, PlmCall&) = nullptr;
    void (*callOutgoingRingback)(ILine&, PlmCall&) = nullptr;
    void (*callActive)(ILine&, PlmCall&, unsigned char) = nullptr;
    void (*callHangup)(ILine&, PlmCall&, unsigned char) = nullptr;
    void (*callFailed)(ILine&, const ICall_Error&, PlmCall&, unsigned char) = nullptr;
    void (*callDtmfStarted)(ILine&, PlmCall&, char) = nullptr;
    void (*callDtmfStopped)(ILine&, PlmCall&) = nullptr;
    void (*lineAllCallsHungup)(ILine&) = nullptr;
    void (*interfaceEvent)(IInterface_IEvent&) = nullptr;

    void setJniCallbackGetAnalogChannel(IAnalogChannel* (*p)(unsigned char)) override { getAnalogChannel = p; }
    void setJniCallbackStartAnalogDriver(void (*p)()) override { startAnalogDriver = p; }
    void setJniCallbackStopAnalogDriver(void (*p)()) override { stopAnalogDriver = p; }
    void setJniCallbackAccountStatus(void (*p)(unsigned char, const IAccount_Status&)) override { accountStatus = p; }
    void setJniCallbackAccountError(void (*p)(unsigned char, const IAccount_Error&)) override { accountError = p; }
    void setJniCallbackCallIncomingRinging(void (*p)(ILine&, PlmCall&, unsigned char)) override { callIncomingRinging = p; }
    void setJniCallbackCallOutgoing(void (*p)(ILine&, PlmCall&)) override { callOutgoing = p; }
    void setJniCallbackCallOutgoingRingback(void (*p)(ILine&, PlmCall&)) override { callOutgoingRingback = p; }
    void setJniCallbackCallActive(void (*p)(ILine&, PlmCall&, unsigned char)) override { callActive = p; }
    void setJniCallbackCallHangup(void (*p)(ILine&, PlmCall&, unsigned char)) override { callHangup = p; }
    void setJniCallbackCallFailed(void (*p)(ILine&, const ICall_Error&, PlmCall&, unsigned char)) override { callFailed = p; }
    void setJniCallbackCallDtmfStarted(void (*p)(ILine&, PlmCall&, char)) override { callDtmfStarted = p; }
    void setJniCallbackCallDtmfStopped(void (*p)(ILine&, PlmCall&)) override { callDtmfStopped = p; }
    void setJniCallbackLineAllCallsHungup(void (*p)(ILine&)) override { lineAllCallsHungup = p; }
    void setJniCallbackCallmgrInterfaceEventExtraProcessing(void (*p)(IInterface_IEvent&)) override { interfaceEvent = p; }
};
static JniHandlerImpl* handler() { Guard g(mu); return st.handler; }
static unsigned session() { Guard g(mu); return st.session; }
// The handler, unless the phone-line manager was destroyed or reset since the report was queued.
static JniHandlerImpl* handlerFor(unsigned session) { Guard g(mu); return st.session == session ? st.handler : nullptr; }
// Runs a callback on the engine thread; a handler or pointer that is not set skips it.
#define IVE_REPORT(delay, field, ...) do { \
    unsigned session_ = session(); \
    worker.post(delay, [=] { JniHandlerImpl* h = handlerFor(session_); if (h && h->field) h->field(__VA_ARGS__); }); \
} while (0)

// ---- accounts ----------------------------------------------------------------------------------
struct SipAccountConfigImpl : ISipAccountConfig {
    NodeP node;
    explicit SipAccountConfigImpl(NodeP n) : node(n) {}
    NodeP at(const char* path) { return resolve(node, path, true); }
    void str(const char* path, const char* v) { Guard g(mu); setStr(at(path), v); }
    void num(const char* path, long long v) { Guard g(mu); setNum(at(path), v); }
    void flag(const char* path, bool v) { Guard g(mu); setBool(at(path), v); }

    void setUser(const char* v) override { str("user", v); }
    const char* user() override { return getStr(node, "user"); }
    void setDisplayName(const char* v) override { str("name", v); }
    const char* displayName() override { return getStr(node, "name"); }
    void setEnabled(bool v) override { flag("enabled", v); }
    bool isEnabled() override { return getBool(node, "enabled", false); }
    void setChatEnabled(bool v) override { flag("chatEnabled", v); }
    bool isChatEnabled() override { return getBool(node, "chatEnabled", false); }
    void setLabel(const char* v) override { str("label", v); }
    const char* label() override { return getStr(node, "label"); }
    void setChild(const char* k, bool v) override { flag(k, v); }
    void setChild(const char* k, const char* v) override { str(k, v); }
    void setChild(const char* k, int v) override { num(k, v); }
    bool getChildBoolean(const char* k, bool d) override { return getBool(node, k, d); }
    int getChildNumber(const char* k, int d) override { return getNum(node, k, d); }
    const char* getChildString(const char* k) override { return getStr(node, k); }

    void configureDomainUser(const char* domain, const char* user) override {
        str("sip.domain", domain); str("user", user); flag("sip.p2p", false);
    }
    void configureP2pUser(const char* domain, const char* user) override {
        str("sip.domain", domain); str("user", user); flag("sip.p2p", true);
    }
    const char* domain() override { return getStr(node, "sip.domain"); }
    void setDomain(const char* v) override { str("sip.domain", v); }
    void setProxyServer(const char* v) override { str("sip.proxy.address", v); }
    const char* proxyServer() override { return getStr(node, "sip.proxy.address"); }
    void setProxyPort(int v) override { num("sip.proxy.port", v); }
    int proxyPort() override { return getNum(node, "sip.proxy.port", 0); }
    void setAuthUsername(const char* v) override { str("sip.auth.username", v); }
    const char* authUsername() override { return getStr(node, "sip.auth.username"); }
    void setAuthPassword(const char* v) override { str("sip.auth.password", v); }
    const char* authPassword() override { return getStr(node, "sip.auth.password"); }
    void setRegistrationLifetime(int v) override { num("sip.registration.lifetime", v); }
    int registrationLifetime() override { return getNum(node, "sip.registration.lifetime", 3600); }
    void setRegisterWithDomain(bool v) override { flag("sip.registration.with_domain", v); }
    bool registerWithDomain() override { return getBool(node, "sip.registration.with_domain", false); }
    void setRegistrarAddressCaching(bool v) override { flag("sip.registration.address_caching", v); }
    bool registrarAddressCaching() override { return getBool(node, "sip.registration.address_caching", false); }
    void setKeepAlive(bool v) override { flag("sip.keepalive.enabled", v); }
    bool keepAlive() override { return getBool(node, "sip.keepalive.enabled", false); }
    void setKeepAliveInterval(int v) override { num("sip.keepalive.interval", v); }
    int keepAliveInterval() override { return getNum(node, "sip.keepalive.interval", 0); }
    void setKeepAliveType(ISipAccountConfig_KeepAliveType v) override { num("sip.keepalive.type", (int)v); }
    int keepAliveType() override { return getNum(node, "sip.keepalive.type", 0); }
    void setTransport(ISipAccountConfig_TransportType& v) override { num("sip.transport", v.value()); }
    const ISipAccountConfig_TransportType& transport() override {
        return ISipAccountConfig_TransportType::valueOf(getNum(node, "sip.transport", ISipAccountConfig_TransportType::k_AUTO));
    }
    void setRtpSecurityPreference(ISipAccountConfig_ProtectionOption& v) override { num("sip.rtp.srtp", v.value()); }
    const ISipAccountConfig_ProtectionOption& rtpSecurityPreference() override {
        return ISipAccountConfig_ProtectionOption::valueOf(getNum(node, "sip.rtp.srtp", 0));
    }
    void setLocalPort(int v) override { num("sip.local.port", v); }
    int localPort() override { return getNum(node, "sip.local.port", 0); }
    void setLocalInterfaceHint(const char* v) override { str("sip.local.interface", v); }
    const char* localInterfaceHint() override { return getStr(node, "sip.local.interface"); }
    void setPreferIPv6(bool v) override { flag("sip.ipv6", v); }
    bool preferIPv6() override { return getBool(node, "sip.ipv6", false); }
    void setDscpSipPriority(int v) override { num("sip.dscp.sip", v); }
    int dscpSipPriority() override { return getNum(node, "sip.dscp.sip", 0); }
    void setDscpRtpPriority(int v) override { num("sip.dscp.rtp", v); }
    int dscpRtpPriority() override { return getNum(node, "sip.dscp.rtp", 0); }
    void setStunEnable(bool v) override { flag("sip.stun.enabled", v); }
    bool stunEnable() override { return getBool(node, "sip.stun.enabled", false); }
};

struct AccountImpl : IAccount {
    unsigned char id;
    NodeP node;
    SipAccountConfigImpl config;
    int status_ = IAccount_Status::k_CONFIGURED;
    int error = IAccount_Error::k_NONE;
    AccountImpl(unsigned char i, NodeP n) : id(i), node(n), config(n) {}

    const char* type() override { return getStr(node, "type"); }
    bool enabled() override { return getBool(node, "enabled", false); }
    const char* label() override { return getStr(node, "label"); }
    const IAccount_Status& status() override { Guard g(mu); return IAccount_Status::valueOf(status_); }
    const IAccount_Error& lastErr() override { Guard g(mu); return IAccount_Error::valueOf(error); }
    ISipAccountConfig* configAsSipAccount() override { return &config; }
    bool registered() { Guard g(mu); return status_ == IAccount_Status::k_PROXY_REGISTERED || status_ == IAccount_Status::k_P2P_REGISTERED; }

    void report(int s) {
        { Guard g(mu); status_ = s; }
        unsigned char i = id;
        IVE_REPORT(10, accountStatus, i, IAccount_Status::valueOf(s));
    }
    void activate() override {
        bool p2p, usable, on;
        {
            Guard g(mu);
            on = enabled();
            p2p = getBool(node, "sip.p2p", false);
            usable = *getStr(node, "user") && (p2p || *getStr(node, "sip.proxy.address"));
        }
        if (!on) { report(IAccount_Status::k_CONFIGURED); return; }
        report(IAccount_Status::k_CONFIGURING);
        if (!usable) {
            { Guard g(mu); error = IAccount_Error::k_PROXY_ERROR; }
            unsigned char i = id;
            IVE_REPORT(10, accountError, i, IAccount_Error::valueOf(IAccount_Error::k_PROXY_ERROR));
            report(IAccount_Status::k_CONFIGURED);
            return;
        }
        { Guard g(mu); error = IAccount_Error::k_NONE; }
        if (p2p) { report(IAccount_Status::k_P2P_REGISTERED); return; }
        report(IAccount_Status::k_PROXY_REGISTERING);
        report(IAccount_Status::k_PROXY_REGISTERED);
    }
    void deactivate() override { report(IAccount_Status::k_CONFIGURED); }
    void restart() override { deactivate(); activate(); }
    void reconfigure() override { restart(); }
    bool operator==(const IAccount* o) override { return this == o; }
};

// ---- interface events (chat, transfer, hold) ----------------------------------------------------
struct EventImpl : IInterface_IEvent {
    int type_;
    std::string from, data, encoding = "UTF-8";
    IAccount* account_ = nullptr;
    CmCall* call_ = nullptr;
    bool localHold = false;
    explicit EventImpl(int t) : type_(t) {}
    const IInterface_IEvent_Type& type() override { return IInterface_IEvent_Type::valueOf(type_); }
    const char* fromUri() override { return from.c_str(); }
    const char* replyToUri() override { return from.c_str(); }
    const void* chatMessageData() override { return data.data(); }
    int chatMessageLength() override { return (int)data.size(); }
    const char* contentEncoding() override { return encoding.c_str(); }
    const char* contentType() override { return "text/plain"; }
    IAccount* account() override { return account_; }
    CmCall* call() override { return call_; }
    bool localOnHold() override { return localHold; }
};
static void postEvent(EventImpl* e) {
    unsigned s = session();
    worker.post(10, [e, s] {
        JniHandlerImpl* h = handlerFor(s);
        if (h && h->interfaceEvent) h->interfaceEvent(*e);
        delete e;
    });
}

// ---- calls and lines ---------------------------------------------------------------------------
struct CmCallImpl : CmCall {
    std::string uri;
    bool out;
    int state_ = ICall_State::k_NONE;
    int hold = ICall_HoldState::k_NONE;
    int error = ICall_Error::k_NONE;
    AccountImpl* acct;
    LineImpl* line = nullptr;
    CmCallImpl(const std::string& u, bool o, AccountImpl* a) : uri(u), out(o), acct(a) {}
    const ICall_State& state() override { Guard g(mu); return ICall_State::valueOf(state_); }
    const ICall_HoldState& holdState() override { Guard g(mu); return ICall_HoldState::valueOf(hold); }
    const ICall_Error& lastErr() override { Guard g(mu); return ICall_Error::valueOf(error); }
    IAccount& account() override { return *acct; }
    const char* fullUri() override { return uri.c_str(); }
    const char* peerIdentityFullUri() override { return uri.c_str(); }
    const char* user() override { scratch = uri.substr(uri.find(':') + 1); scratch = scratch.substr(0, scratch.find('@')); return scratch.c_str(); }
    const char* domain() override { size_t at = uri.find('@'); scratch = at == std::string::npos ? "" : uri.substr(at + 1); return scratch.c_str(); }
    void onHold() override;
    void offHold() override;
    bool operator==(CmCall* o) override { return this == o; }
};
struct PlmCallImpl : PlmCall {
    CmCallImpl* cm;
    explicit PlmCallImpl(CmCallImpl* c) : cm(c) {}
    const char* uri() override { return cm->uri.c_str(); }
    CmCall& getCmCall() override { return *cm; }
    bool operator==(PlmCall* o) override { return this == o; }
};

static void driverUse();

struct LineImpl : ILine {
    unsigned char id_;
    PlmCallImpl* call = nullptr;   // calls are never freed: Java may still hold them after hang-up
    bool muted = false, foreground = false;
    int tone = 0;
    std::vector<PlmCallImpl*> merged;   // calls a merge moved into this line: they end with it
    explicit LineImpl(unsigned char i) : id_(i) {}
    unsigned char id() override { return id_; }
    int state() { return call ? call->cm->state_ : ICall_State::k_NONE; }

    // Ends the line's call with a hang-up (or failure) report, then frees the line.
    void end(int err) {
        PlmCallImpl* c;
        std::vector<PlmCallImpl*> legs;
        {
            Guard g(mu);
            c = call;
            if (!c) return;
            call = nullptr; muted = false; tone = 0;
            legs.swap(merged);
            for (PlmCallImpl* m : legs) m->cm->state_ = ICall_State::k_DISCONNECTED;
            c->cm->state_ = err ? ICall_State::k_ERR : ICall_State::k_DISCONNECTED;
            c->cm->error = err;
        }
        LineImpl* self = this;
        for (PlmCallImpl* m : legs) IVE_REPORT(10, callHangup, *self, *m, 0);
        if (err) IVE_REPORT(10, callFailed, *self, ICall_Error::valueOf(err), *c, 0);
        else IVE_REPORT(10, callHangup, *self, *c, 0);
        IVE_REPORT(10, lineAllCallsHungup, *self);
        worker.post(10, [] { driverUse(); });
    }
    void become(int s) {
        PlmCallImpl* c;
        { Guard g(mu); c = call; if (!c) return; c->cm->state_ = s; }
        LineImpl* self = this;
        if (s == ICall_State::k_ACTIVE) IVE_REPORT(10, callActive, *self, *c, 0);
        if (s == ICall_State::k_RINGBACK) IVE_REPORT(10, callOutgoingRingback, *self, *c);
        worker.post(10, [] { driverUse(); });
    }
    void accept() override {
        { Guard g(mu); if (state() != ICall_State::k_INCOMING) return; }
        become(ICall_State::k_ACTIVE);
    }
    void reject() override {
        { Guard g(mu); if (state() != ICall_State::k_INCOMING) return; }
        end(0);
    }
    void redirect(const char* uri) override { reject(); }
    void hangup() override { end(0); }
    void holdOn() override { Guard g(mu); if (call) call->cm->onHold(); }
    void holdOff() override { Guard g(mu); if (call) call->cm->offHold(); }
    void mute(bool on) {
        { Guard g(mu); if (!call) return; muted = on; }
        JniHandlerImpl* h = handler();
        IAnalogChannel* ch = h && h->getAnalogChannel ? h->getAnalogChannel(0) : nullptr;
        if (ch) ch->muteTx(on);
    }
    void muteOn() override { mute(true); }
    void muteOff() override { mute(false); }
    void startDtmf(unsigned short digit) override {
        PlmCallImpl* c;
        { Guard g(mu); c = call; if (!c || c->cm->state_ != ICall_State::k_ACTIVE) return; }
        LineImpl* self = this; char d = (char)digit;
        IVE_REPORT(10, callDtmfStarted, *self, *c, d);
    }
    void stopDtmf() override {
        PlmCallImpl* c;
        { Guard g(mu); c = call; if (!c) return; }
        LineImpl* self = this;
        IVE_REPORT(10, callDtmfStopped, *self, *c);
    }
    void playTone(IVoiceEngine_Tone& t) override { Guard g(mu); tone = t.value(); }
    void stopTone() override { Guard g(mu); tone = 0; }
    void goForeground(unsigned char) override;
    void goBackground() override { Guard g(mu); foreground = false; }
    void transferTo(const char* uri) override {
        bool ok;
        CmCallImpl* cm;
        { Guard g(mu); cm = call ? call->cm : nullptr; ok = cm && uri && *uri && (cm->state_ == ICall_State::k_ACTIVE || cm->state_ == ICall_State::k_ON_HOLD); }
        EventImpl* e = new EventImpl(ok ? IInterface_IEvent_Type::k_DIRECT_CALL_TRANSFER_SUCCESS : IInterface_IEvent_Type::k_DIRECT_CALL_TRANSFER_FAIL);
        e->call_ = cm; e->from = uri ? uri : "";
        postEvent(e);
        if (ok) end(0);
    }
    void transferTo(ILine& other) override {
        LineImpl& o = static_cast<LineImpl&>(other);
        std::string target;
        { Guard g(mu); if (o.call && &o != this) target = o.call->cm->uri; }
        if (target.empty()) { transferTo(""); return; }
        transferTo(target.c_str());
        o.end(0);
    }
    void mergeWithLine(ILine& other) override {
        LineImpl& o = static_cast<LineImpl&>(other);
        {
            Guard g(mu);
            if (&o == this || !call || !o.call) throw std::runtime_error("merge needs two lines with calls");
        }
        for (LineImpl* l : {this, &o}) {
            { Guard g(mu); if (l->call->cm->hold != ICall_HoldState::k_NONE) l->call->cm->offHold(); }
            if (l->state() != ICall_State::k_ACTIVE) l->become(ICall_State::k_ACTIVE);
        }
        // The other line's calls move into this one, which leaves that line free.
        Guard g(mu);
        merged.push_back(o.call);
        merged.insert(merged.end(), o.merged.begin(), o.merged.end());
        for (PlmCallImpl* m : merged) m->cm->line = this;
        o.merged.clear();
        o.call = nullptr; o.muted = false; o.tone = 0;
    }
    bool operator==(ILine* o) override { return this == o; }
};

void CmCallImpl::onHold() {
    { Guard g(mu); if (state_ != ICall_State::k_ACTIVE) return; state_ = ICall_State::k_ON_HOLD; hold = ICall_HoldState::k_LOCAL; }
    EventImpl* e = new EventImpl(IInterface_IEvent_Type::k_CALL_HOLD_STATE_LOCAL);
    e->call_ = this; e->localHold = true; e->account_ = acct;
    postEvent(e);
}
void CmCallImpl::offHold() {
    { Guard g(mu); if (state_ != ICall_State::k_ON_HOLD) return; state_ = ICall_State::k_ACTIVE; hold = ICall_HoldState::k_NONE; }
    EventImpl* e = new EventImpl(IInterface_IEvent_Type::k_CALL_HOLD_STATE_LOCAL);
    e->call_ = this; e->account_ = acct;
    postEvent(e);
}
void LineImpl::goForeground(unsigned char) {
    Guard g(mu);
    for (LineImpl* l : st.lines) l->foreground = (l == this);
}

// Starts or stops the analog (audio) driver as the activation mode asks; runs on the engine thread.
static void driverUse() {
    bool want;
    {
        Guard g(mu);
        want = st.driverMode == IPhoneLineManager_AnalogDriverActivationMode::k_ALWAYS && !st.lines.empty();
        for (LineImpl* l : st.lines) {
            int s = l->state();
            if (st.driverMode == IPhoneLineManager_AnalogDriverActivationMode::k_WHEN_LINE_IN_USE && s != ICall_State::k_NONE) want = true;
            if (st.driverMode == IPhoneLineManager_AnalogDriverActivationMode::k_WHEN_LINE_ACTIVE && s == ICall_State::k_ACTIVE) want = true;
        }
        if (want == st.driverRunning) return;
        st.driverRunning = want;
    }
    // On a thread of its own, as audio is: a driver slow to start or stop holds up no call reports.
    unsigned s = session();
    driverWorker.post(0, [want, s] {
        JniHandlerImpl* h = handlerFor(s);
        if (!h) return;
        if (want && h->startAnalogDriver) h->startAnalogDriver();
        if (!want && h->stopAnalogDriver) h->stopAnalogDriver();
    });
}

static AccountImpl* account(unsigned char id);

static LineImpl* freeLine() {
    for (LineImpl* l : st.lines) if (!l->call) return l;
    return nullptr;
}

// A call placed on a free line: outgoing, ringback, then active once the far end answers.
static LineImpl* placeCall(const char* uri, unsigned char accountId) {
    LineImpl* line; PlmCallImpl* c; int err = 0;
    {
        Guard g(mu);
        AccountImpl* a = account(accountId);
        line = freeLine();
        if (!line) throw std::runtime_error("no free line");
        c = new PlmCallImpl(new CmCallImpl(uri ? uri : "", true, a));
        c->cm->line = line;
        c->cm->state_ = ICall_State::k_OUTGOING;
        line->call = c;
        if (!a->registered()) err = ICall_Error::k_NO_ACCOUNT;
        else if (!uri || !*uri) err = ICall_Error::k_BAD_REQUEST;
    }
    IVE_REPORT(10, callOutgoing, *line, *c);
    worker.post(10, [] { driverUse(); });
    if (err) {
        line->end(err);
        return line;
    }
    worker.post(30, [line, c] {
        int delay;
        { Guard g(mu); if (line->call != c) return; delay = st.answerDelayMs; }
        line->become(ICall_State::k_RINGBACK);
        if (delay >= 0) worker.post(delay, [line, c] { Guard g(mu); if (line->call == c && c->cm->state_ == ICall_State::k_RINGBACK) line->become(ICall_State::k_ACTIVE); });
    });
    return line;
}

// ---- singletons -------------------------------------------------------------------------------
struct LicenseManagerImpl : ILicenseManager {
    // The stand-in holds no licence keys: every licence offered is refused.
    bool loadLicenseFromMemory(const char*, int) override { return false; }
    bool loadLicenseFromFile(const char*) override { return false; }
};
static LicenseManagerImpl licenses;

struct SipServiceImpl : ICallManager_ISipService {
    void start() override { Guard g(mu); st.sipStarted = true; }
    void stop() override { Guard g(mu); st.sipStarted = false; }
    void loadRootCertificateFromMemory(const char* data, int size) override {
        if (!data || size <= 0) throw std::runtime_error("empty certificate");
        Guard g(mu); st.certificates++;
    }
    void loadRootCertificateFromFile(const char* path) override {
        std::ifstream f(path ? path : "");
        if (!f) throw std::runtime_error("certificate file not found");
        Guard g(mu); st.certificates++;
    }
};
struct CallManagerImpl : ICallManager {
    SipServiceImpl sip;
    ICallManager_ISipService& sipService() override { return sip; }
};
static CallManagerImpl callManager;

struct AudioCodecListImpl : IAudioCodecList {
    std::string list;
    NodeP node() { return resolve(st.tree, "voip.codecs." + list + ".audio", true); }
    std::vector<int> codes() {
        std::vector<int> r;
        NodeP n = node();
        for (auto& c : n->arr) r.push_back(IAudioCodecInfo_Codec::valueOfName(c->s.c_str()));
        return r;
    }
    bool contains(IAudioCodecInfo_Codec& c) override { Guard g(mu); for (int v : codes()) if (v == c.value()) return true; return false; }
    bool add(IAudioCodecInfo_Codec& c) override {
        Guard g(mu);
        if (contains(c)) return false;
        NodeP n = node(); n->kind = Node::ARR;
        NodeP item = std::make_shared<Node>(); setStr(item, IAudioCodecInfo_Codec::nameOf(c.value()));
        n->arr.push_back(item);
        return true;
    }
    bool remove(IAudioCodecInfo_Codec& c) override {
        Guard g(mu);
        NodeP n = node();
        for (auto it = n->arr.begin(); it != n->arr.end(); ++it) if ((*it)->s == IAudioCodecInfo_Codec::nameOf(c.value())) { n->arr.erase(it); return true; }
        return false;
    }
    void clear() override { Guard g(mu); NodeP n = node(); n->arr.clear(); n->kind = Node::ARR; }
    int size() override { Guard g(mu); return (int)node()->arr.size(); }
    bool isEmpty() override { return size() == 0; }
    IAudioCodecList_IAudioCodecIterator* iterator() override;
};
struct AudioCodecIteratorImpl : IAudioCodecList_IAudioCodecIterator {
    std::vector<int> codes; size_t i = 0;
    bool hasNext() override { return i < codes.size(); }
    const IAudioCodecInfo_Codec& next() override {
        if (i >= codes.size()) throw std::out_of_range("no more codecs");
        return IAudioCodecInfo_Codec::valueOf(codes[i++]);
    }
    void destroy() override { delete this; }
};
IAudioCodecList_IAudioCodecIterator* AudioCodecListImpl::iterator() {
    Guard g(mu);
    AudioCodecIteratorImpl* it = new AudioCodecIteratorImpl();
    it->codes = codes();
    return it;
}
struct PreferredListImpl : IPreferredList {
    std::string name_;
    AudioCodecListImpl audio;
    const char* name() override { return name_.c_str(); }
    IAudioCodecList& audioCodecList() override { return audio; }
};
struct CodecManagerImpl : ICodecManager {
    std::map<std::string, PreferredListImpl*> lists;
    IPreferredList* newPreferredList(const char* name) override {
        Guard g(mu);
        PreferredListImpl*& l = lists[name ? name : ""];
        if (!l) {
            l = new PreferredListImpl(); l->name_ = name ? name : ""; l->audio.list = l->name_;
            if (l->name_ == "default" && l->audio.isEmpty()) {  // the engine's built-in codecs
                for (int c : {IAudioCodecInfo_Codec::k_G722, IAudioCodecInfo_Codec::k_G711U, IAudioCodecInfo_Codec::k_G711A})
                    l->audio.add(const_cast<IAudioCodecInfo_Codec&>(IAudioCodecInfo_Codec::valueOf(c)));
            }
        }
        return l;
    }
    IPreferredList* findPreferredList(const char* name) override {
        Guard g(mu);
        if (name && std::string(name) == "default") return newPreferredList(name);
        auto it = lists.find(name ? name : "");
        return it == lists.end() ? nullptr : it->second;
    }
    void deletePreferredList(IPreferredList* l) override {
        Guard g(mu);
        for (auto it = lists.begin(); it != lists.end(); ++it) if (it->second == l) {
            st.tree->child("voip", true)->child("codecs", true)->remove(it->first);
            lists.erase(it); return;
        }
    }
};
static CodecManagerImpl codecs;

struct InfoDataImpl : IInfoSubsystem_IInfoData {
    std::string text;
    const char* buffer() override { return text.c_str(); }
    int size() override { return (int)text.size(); }
    void destroy() override { delete this; }
};
static NodeP subtree(const char* key, bool create) {
    std::string k = key ? key : "";
    if (k == "info" || k.empty()) return st.tree;
    if (k.compare(0, 5, "info.") == 0) k = k.substr(5);
    return resolve(st.tree, k, create);
}
struct InfoSubsystemImpl : IInfoSubsystem {
    ICodecManager& codecManager() override { return codecs; }
    IInfoSubsystem_IInfoData* persistTreeToMemory(const char* key) override {
        Guard g(mu);
        NodeP n = subtree(key, false);
        InfoDataImpl* d = new InfoDataImpl();
        if (n) toJson(n, d->text); else d->text = "{}";
        return d;
    }
    void loadTreeFromMemory(const char* key, const char* data, std::size_t size) override {
        std::string text(data ? data : "", data ? size : 0);
        JsonReader r(text);
        NodeP parsed = r.value();
        Guard g(mu);
        NodeP n = subtree(key, true);
        *n = *parsed;
    }
    void loadTreeFromFile(const char* key, const char* path) override {
        std::ifstream f(path ? path : "");
        if (!f) throw std::runtime_error("info file not found");
        std::stringstream ss; ss << f.rdbuf();
        std::string text = ss.str();
        loadTreeFromMemory(key, text.c_str(), text.size());
    }
    void persistTreeToFile(const char* key, const char* path) override {
        IInfoSubsystem_IInfoData* d = persistTreeToMemory(key);
        std::ofstream f(path ? path : "");
        if (!f) { d->destroy(); throw std::runtime_error("cannot write info file"); }
        f << d->buffer();
        d->destroy();
    }
    bool getChildBoolean(const char* k, bool d) override { return getBool(st.tree, k, d); }
    int getChildNumber(const char* k, int d) override { return getNum(st.tree, k, d); }
    const char* getChildString(const char* k) override { return getStr(st.tree, k); }
    void setChild(const char* k, const char* v) override { Guard g(mu); setStr(resolve(st.tree, k ? k : "", true), v); }
    void setChild(const char* k, int v) override { Guard g(mu); setNum(resolve(st.tree, k ? k : "", true), v); }
    void setChild(const char* k, bool v) override { Guard g(mu); setBool(resolve(st.tree, k ? k : "", true), v); }
};
static InfoSubsystemImpl info;

static AccountImpl* account(unsigned char id) {
    Guard g(mu);
    NodeP arr = accountsNode();
    if (id >= arr->arr.size()) throw std::out_of_range("no such account");
    if (st.accounts.size() <= id) st.accounts.resize(id + 1, nullptr);
    if (!st.accounts[id] || st.accounts[id]->node != arr->arr[id]) st.accounts[id] = new AccountImpl(id, arr->arr[id]);
    return st.accounts[id];
}

struct PhoneLineManagerImpl : IPhoneLineManager {
    void init(unsigned char maxAccounts, unsigned char lines, unsigned char analog, IPhoneLineManager_IPhoneLineHandler& h,
              IPhoneLineManager_AnalogDriverActivationMode& mode, IPhoneLineManager_LineSelectionMethod& method) override {
        {
            Guard g(mu);
            st.handler = dynamic_cast<JniHandlerImpl*>(&h);
            st.driverMode = mode.value();
            st.lines.clear();
            for (unsigned char i = 0; i < lines; i++) st.lines.push_back(new LineImpl(i));
            st.driverRunning = false;
        }
        worker.post(0, [] { driverUse(); });
    }
    // Drops lines and handler at once: nothing is reported after destroy, and a handler set by a
    // following init is not touched by reports still queued.
    void destroy() override {
        Guard g(mu);
        for (LineImpl* l : st.lines) {
            if (l->call) { l->call->cm->state_ = ICall_State::k_DISCONNECTED; l->call = nullptr; }
            for (PlmCallImpl* m : l->merged) m->cm->state_ = ICall_State::k_DISCONNECTED;
            l->merged.clear();
        }
        for (AccountImpl* a : st.accounts) if (a) a->status_ = IAccount_Status::k_CONFIGURED;
        st.lines.clear();
        st.handler = nullptr;
        st.driverRunning = false;
        st.session++;
    }
    ILine& line(unsigned char id) override {
        Guard g(mu);
        if (id >= st.lines.size()) throw std::out_of_range("no such line");
        return *st.lines[id];
    }
    IAccount& account(unsigned char id) override { return *ive_stub::account(id); }
    void activateAccount(unsigned char id) override { ive_stub::account(id)->activate(); }
    void deactivateAccount(unsigned char id) override { ive_stub::account(id)->deactivate(); }
    void restartAccount(unsigned char id) override { ive_stub::account(id)->restart(); }
    void updateAccounts() override {
        Guard g(mu);
        size_t n = accountsNode()->arr.size();
        st.accounts.resize(n, nullptr);
        for (size_t i = 0; i < n; i++) ive_stub::account((unsigned char)i);
    }
    void forAll(void (IAccount::*f)()) {
        size_t n;
        { Guard g(mu); updateAccounts(); n = st.accounts.size(); }
        for (size_t i = 0; i < n; i++) {
            AccountImpl* a = ive_stub::account((unsigned char)i);
            if (f != &IAccount::deactivate && !a->enabled()) continue;
            (a->*f)();
        }
    }
    void activateAllAccounts() override { forAll(&IAccount::activate); }
    void deactivateAllAccounts() override { forAll(&IAccount::deactivate); }
    void restartAllAccounts() override { forAll(&IAccount::restart); }
    ILine& sendCall(const char* uri, unsigned char accountId) override { return *placeCall(uri, accountId); }
    void sendChatMessage(const char* to, const char* msg, unsigned char accountId) override {
        AccountImpl* a = ive_stub::account(accountId);
        bool ok;
        { Guard g(mu); st.sentChats.emplace_back(to ? to : "", msg ? msg : ""); ok = a->registered() && to && *to; }
        EventImpl* e = new EventImpl(ok ? IInterface_IEvent_Type::k_DIRECT_CHAT_SENT_OK : IInterface_IEvent_Type::k_DIRECT_CHAT_ERROR);
        e->from = to ? to : ""; e->data = msg ? msg : ""; e->account_ = a;
        postEvent(e);
    }
};
static PhoneLineManagerImpl lines;

struct InstaVoIPImpl : IInstaVoIP {
    const char* version() override { return engineVersion(); }
    const char* userAgent() override {
        Guard g(mu);
        if (st.userAgent.empty()) { scratch = std::string("InstaVoIP/") + engineVersion(); return scratch.c_str(); }
        scratch = st.userAgent; return scratch.c_str();
    }
    void setUserAgent(const char* ua) override { Guard g(mu); st.userAgent = ua ? ua : ""; }
    void setNetworkInterfaceHint(const char* h) override { Guard g(mu); st.interfaceHint = h ? h : ""; }
    void init(IVoiceEngine_SamplingRate& rate) override { Guard g(mu); st.initialized = true; st.samplingRate = rate.value(); }
    void init(IVoiceEngine_SamplingRate& rate, unsigned int) override { init(rate); }
    void cleanUp() override { Guard g(mu); st.initialized = false; }
    ICallManager& callManager() override { return ive_stub::callManager; }
    IInfoSubsystem& infoSubsystem() override { return info; }
    ILicenseManager& licenseManager() override { return licenses; }
    IPhoneLineManager& phoneLineManager() override { return lines; }
};
static InstaVoIPImpl instaVoIP;

// ---- audio: a channel group that moves silence at the device's pace ------------------------------
struct AnalogChannelImpl : IAnalogChannel {
    int volTx = 0, volRx = 0; bool txMuted = false, rxMuted = false, running = false;
    const char* type() override { return "analog"; }
    int getVolumeRx() override { Guard g(mu); return volRx; }
    void setVolumeRx(int v) override { Guard g(mu); volRx = v; }
    int getVolumeTx() override { Guard g(mu); return volTx; }
    void setVolumeTx(int v) override { Guard g(mu); volTx = v; }
    bool isRunning() override { Guard g(mu); return running; }
    bool isRxMuted() override { Guard g(mu); return rxMuted; }
    bool isTxMuted() override { Guard g(mu); return txMuted; }
    void muteRx(bool m) override { Guard g(mu); rxMuted = m; }
    void muteTx(bool m) override { Guard g(mu); txMuted = m; }
};
struct AnalogGroupImpl : ve::IAnalogSystemChannelGroup {
    int rate; bool started = false; int tickThreshold = 0, tickWait = 0;
    std::vector<AnalogChannelImpl*> channels;
    explicit AnalogGroupImpl(int r) : rate(r) { channels.push_back(new AnalogChannelImpl()); }
    void start() override { Guard g(mu); started = true; for (auto c : channels) c->running = true; }
    void stop() override { Guard g(mu); started = false; for (auto c : channels) c->running = false; }
    bool isStarted() override { Guard g(mu); return started; }
    void setTickThreshold(int v) override { tickThreshold = v; }
    void setTickWait(int v) override { tickWait = v; }
    // rate is in units of 100 Hz: 10 ms of 16-bit mono audio is rate * 2 bytes
    void processMicData(signed char*, int size) override {
        int block = rate > 0 ? rate * 2 : 320;
        std::this_thread::sleep_for(std::chrono::milliseconds(10 * std::max(1, size / block)));
    }
    int fillSpeakerData(signed char* data, int size, bool wait, int numChannels) override {
        int block = (rate > 0 ? rate * 2 : 320) * std::max(1, numChannels);
        int n = std::min(size, block);
        if (data && n > 0) memset(data, 0, n);
        if (wait) std::this_thread::sleep_for(std::chrono::milliseconds(10));
        return n;
    }
    IAnalogChannel& getMainChannel() override { return *channels[0]; }
    IAnalogChannel& getOtherChannel(int id) override {
        Guard g(mu);
        if (id <= 0) throw std::out_of_range("no such channel");
        while ((int)channels.size() <= id) channels.push_back(new AnalogChannelImpl());
        return *channels[id];
    }
};

struct VoiceEngineImpl : IVoiceEngine {
    void init(IVoiceEngine_SamplingRate& r) override { Guard g(mu); st.samplingRate = r.value(); }
    void init(IVoiceEngine_SamplingRate& r, unsigned int) override { init(r); }
    ILicenseManager& licenseManager() override { return licenses; }
};
static VoiceEngineImpl voiceEngine;

static void resetAll() {
    worker.clear();
    driverWorker.clear();
    Guard g(mu);
    resetTree();
    codecs.lists.clear();
    st.accounts.clear();
    st.lines.clear();
    st.handler = nullptr;
    st.driverRunning = false;
    st.sentChats.clear();
    st.answerDelayMs = 400;
    st.session++;
}
struct Init { Init() { Guard g(mu); resetTree(); } };
static Init init_;

static LineImpl* lineById(int id) {
    Guard g(mu);
    if (id < 0 || id >= (int)st.lines.size()) throw std::out_of_range("no such line");
    return st.lines[id];
}
}  // namespace ive_stub

// ---- static members the binding calls -----------------------------------------------------------
namespace minovex { namespace instavoip {
#define IVE_IMPL_IInstaVoIP_instance
IInstaVoIP& IInstaVoIP::instance() { return ive_stub::instaVoIP; }
#define IVE_IMPL_ILicenseManager_instance
ILicenseManager& ILicenseManager::instance() { return ive_stub::licenses; }
#define IVE_IMPL_IVoiceEngine_instance
IVoiceEngine& IVoiceEngine::instance() { return ive_stub::voiceEngine; }
#define IVE_IMPL_IJniPhoneLineHandler_Factory_build
// Callbacks allocated from here on (setAllHelpers) belong to the new handler.
IJniPhoneLineHandler* IJniPhoneLineHandler_Factory::build() {
    ive_stub::JniHandlerImpl* h = new ive_stub::JniHandlerImpl();
    std::lock_guard<std::mutex> g(ive_stub::keptLock);
    h->keptGroup = ++ive_stub::keptGroup;
    return h;
}
#define IVE_IMPL_IJniPhoneLineHandler_Factory_destroy
void IJniPhoneLineHandler_Factory::destroy(IJniPhoneLineHandler* h) {
    { ive_stub::Guard g(ive_stub::mu); if (ive_stub::st.handler == h) ive_stub::st.handler = nullptr; }
    ive_stub::JniHandlerImpl* impl = dynamic_cast<ive_stub::JniHandlerImpl*>(h);
    if (impl) ive_stub::releaseKept(impl->keptGroup);
    // freed on the engine thread, after reports already queued for it
    ive_stub::worker.post(0, [h] { delete h; });
}
#define IVE_IMPL_ISipAccountConfig_Factory_build
// A new account config is a new entry of voip.accounts, at once visible in the info tree.
ISipAccountConfig* ISipAccountConfig_Factory::build() {
    ive_stub::Guard g(ive_stub::mu);
    ive_stub::NodeP n = std::make_shared<ive_stub::Node>();
    n->kind = ive_stub::Node::OBJ;
    ive_stub::setBool(ive_stub::resolve(n, "enabled", true), false);
    ive_stub::setStr(ive_stub::resolve(n, "label", true), "");
    ive_stub::setBool(ive_stub::resolve(n, "chatEnabled", true), false);
    ive_stub::setStr(ive_stub::resolve(n, "user", true), "");
    ive_stub::setStr(ive_stub::resolve(n, "name", true), "");
    ive_stub::setStr(ive_stub::resolve(n, "type", true), "sip");
    ive_stub::accountsNode()->arr.push_back(n);
    return new ive_stub::SipAccountConfigImpl(n);
}
#define IVE_IMPL_ISipAccountConfig_Factory_destroy
void ISipAccountConfig_Factory::destroy(ISipAccountConfig* c) {
    ive_stub::Guard g(ive_stub::mu);
    ive_stub::SipAccountConfigImpl* impl = dynamic_cast<ive_stub::SipAccountConfigImpl*>(c);
    if (!impl) return;
    auto& arr = ive_stub::accountsNode()->arr;
    for (auto it = arr.begin(); it != arr.end(); ++it) if (*it == impl->node) { arr.erase(it); break; }
    delete impl;
}
namespace ve {
#define IVE_IMPL_IAnalogSystemChannelGroup_Factory_build
IAnalogSystemChannelGroup* IAnalogSystemChannelGroup_Factory::build(IVoiceEngine_SamplingRate& rate, IAudioChannel_EchoCanceller&, int) {
    return new ive_stub::AnalogGroupImpl(rate.value());
}
#define IVE_IMPL_IAnalogSystemChannelGroup_Factory_destroy
// Stopped but not freed: the Java driver's threads may still be finishing a call into it.
void IAnalogSystemChannelGroup_Factory::destroy(IAnalogSystemChannelGroup* g) { if (g) g->stop(); }
}
}}

// ---- stubs.engine.EngineControl: the far end ------------------------------------------------------
namespace ive_stub { namespace control {
#define IVE_IMPL_incomingCall
// A call from fromUri rings on a free line; returns the line id.
int incomingCall(const char* fromUri, int accountId) {
    LineImpl* line; PlmCallImpl* c;
    {
        Guard g(mu);
        AccountImpl* a = account((unsigned char)accountId);
        if (!a->registered()) throw std::runtime_error("account not registered");
        line = freeLine();
        if (!line) throw std::runtime_error("no free line");
        c = new PlmCallImpl(new CmCallImpl(fromUri ? fromUri : "", false, a));
        c->cm->line = line;
        c->cm->state_ = ICall_State::k_INCOMING;
        line->call = c;
    }
    IVE_REPORT(10, callIncomingRinging, *line, *c, 0);
    worker.post(10, [] { driverUse(); });
    return line->id_;
}
#define IVE_IMPL_remoteAnswer
void remoteAnswer(int lineId) {
    LineImpl* l = lineById(lineId);
    { Guard g(mu); int s = l->state(); if (s != ICall_State::k_OUTGOING && s != ICall_State::k_RINGBACK) throw std::runtime_error("no outgoing call on the line"); }
    l->become(ICall_State::k_ACTIVE);
}
#define IVE_IMPL_remoteHangup
void remoteHangup(int lineId) { lineById(lineId)->end(0); }
#define IVE_IMPL_remoteReject
void remoteReject(int lineId) {
    LineImpl* l = lineById(lineId);
    { Guard g(mu); if (!l->call || !l->call->cm->out || l->state() == ICall_State::k_ACTIVE) throw std::runtime_error("no unanswered outgoing call on the line"); }
    l->end(ICall_Error::k_PEER_REJECTED);
}
#define IVE_IMPL_incomingChat
void incomingChat(const char* fromUri, const char* message, int accountId) {
    EventImpl* e = new EventImpl(IInterface_IEvent_Type::k_DIRECT_CHAT_INCOMING);
    e->from = fromUri ? fromUri : ""; e->data = message ? message : "";
    e->account_ = account((unsigned char)accountId);
    postEvent(e);
}
#define IVE_IMPL_setAnswerDelay
void setAnswerDelay(int ms) { Guard g(mu); st.answerDelayMs = ms; }
#define IVE_IMPL_sentChatCount
int sentChatCount() { Guard g(mu); return (int)st.sentChats.size(); }
#define IVE_IMPL_sentChatTo
const char* sentChatTo(int i) { Guard g(mu); scratch = st.sentChats.at(i).first; return scratch.c_str(); }
#define IVE_IMPL_sentChatText
const char* sentChatText(int i) { Guard g(mu); scratch = st.sentChats.at(i).second; return scratch.c_str(); }
#define IVE_IMPL_lineState
const char* lineState(int lineId) { LineImpl* l = lineById(lineId); Guard g(mu); return ICall_State::nameOf(l->state()); }
#define IVE_IMPL_reset
void reset() { resetAll(); }
}}

#include "ive_gen_defaults.h"
