// Stand-in for the app's backend, for running and testing the app here (not the real server).
// It serves the contract in SERVER.md (HTTP under /api/, Socket.IO at /socket.io) from state kept
// in memory, with uploaded files on disk in a temp dir. The /stub/ endpoints (no auth, JSON bodies)
// stand for what staff or other services do: read the mailbox, reply, close, delete, restrict, ...
// Start: `npm ci && node server.js`; PORT (default 3001, 0 = any free port); prints `listening on <port>`.
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const env = (name, def) => (process.env[name] !== undefined ? Number(process.env[name]) : def);
const CFG = {
  accessTtlMs: env('ACCESS_TOKEN_TTL_SEC', 3600) * 1000,
  otpTtlMs: 10 * 60_000, sessionTtlMs: 10 * 60_000, challengeTtlSec: 60,
  pinMaxMisses: 5, pinLockMs: 5 * 60_000,
  otpMaxPerWindow: 10, otpWindowMs: 10 * 60_000, deleteCodeIntervalSec: 60,
  sendMax: env('SEND_MAX', 5), sendWindowMs: env('SEND_WINDOW_MS', 60_000),
  streakCooldownAfter: 5, streakCooldownStepMs: 10_000, cooldownMaxMs: 60_000,
  voiceMobile: process.env.VOICE_MOBILE !== '0', voiceMaxSec: env('VOICE_MAX_SEC', 120),
};
const PERMANENT = '9999-12-31T23:59:59.000Z';
const CLOSED = 'Закрыт', OPEN = 'Открыт';

// ─── state ────────────────────────────────────────────────────────────────────
const users = new Map();          // email -> user
const installations = new Map();  // installationId -> {id, userId, platform, revoked, refreshToken}
const otps = new Map();           // email -> {code, purpose, expiresAt, misses}
const mailbox = new Map();        // email -> {code, purpose, createdAt}
const sessions = new Map();       // sessionToken -> {userId, installationId, action, expiresAt}
const accessTokens = new Map();   // token -> {userId, installationId, expiresAt}
const challenges = new Map();     // challengeId -> {installationId, expiresAt}
const tickets = new Map();        // id -> ticket
const messages = new Map();       // id -> message
const pushTokens = new Map();     // deviceId -> {token, userId, platform, at}
const files = new Map();          // stored name -> {file, mime}
const pushes = [], events = [], typing = [], presence = {};
const uploadDir = fs.mkdtempSync(path.join(os.tmpdir(), 'evvitra-stub-'));

const newId = () => crypto.randomBytes(12).toString('hex');
const newToken = () => crypto.randomBytes(24).toString('base64url');
const now = () => Date.now();
const iso = (t = now()) => new Date(t).toISOString();
const clip = (list, max) => { while (list.length > max) list.shift(); };
const moscow = new Intl.DateTimeFormat('ru-RU', { timeZone: 'Europe/Moscow', day: '2-digit', month: '2-digit', year: 'numeric', hour: '2-digit', minute: '2-digit', hour12: false });

function ensureUser(email) {
  email = String(email || '').trim().toLowerCase();
  if (!users.has(email)) {
    users.set(email, {
      _id: newId(), email, nickname: email.split('@')[0], role: 'user', pin: null, pinMisses: 0,
      pinLockedUntil: 0, pinResetRequired: false, restriction: null, otpTimes: [], deleteCodeAt: 0,
      purchases: { status: 'unlinked', purchases: [] }, sendTimes: [], cooldownUntil: 0, clientIds: new Set(),
    });
  }
  return users.get(email);
}
const userById = (id) => [...users.values()].find((u) => u._id === id);
const activeTicketOf = (u) => [...tickets.values()].find((t) => t.userId === u._id && t.isActive);
function userLite(u) {
  const t = activeTicketOf(u);
  return { _id: u._id, email: u.email, nickname: u.nickname, role: u.role, ...(t ? { activeTicket: t._id } : {}) };
}
function restrictionOf(u) {
  return u.restriction && Date.parse(u.restriction.until) > now() ? u.restriction : null;
}
function dropTokens(pred) {
  for (const [k, v] of accessTokens) if (pred(v)) accessTokens.delete(k);
}

// ─── events ───────────────────────────────────────────────────────────────────
let io;
function emit(rooms, event, payload) {
  io.to(rooms).emit(event, payload);
  events.push({ event, rooms: [].concat(rooms), payload, at: iso() }); clip(events, 200);
}
const userRoom = (userId) => `user:${userId}`;
const ticketRoom = (ticketId) => `ticket:${ticketId}`;
function recordPush(u, data) { // FCM stands outside: a push is recorded for each of the user's tokens
  for (const [deviceId, p] of pushTokens) if (p.userId === u._id) pushes.push({ deviceId, token: p.token, data, at: iso() });
  clip(pushes, 100);
}

// ─── HTTP helpers ─────────────────────────────────────────────────────────────
class HttpError extends Error {
  constructor(status, message, serverCode, extra = {}) { super(message); Object.assign(this, { status, serverCode, extra }); }
}
const fail = (status, message, serverCode, extra) => { throw new HttpError(status, message, serverCode, extra); };
function send(res, status, body, headers = {}) {
  const text = body === undefined ? '' : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text), ...headers });
  res.end(text);
}
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = []; let size = 0;
    req.on('data', (c) => { size += c.length; if (size > 30e6) { reject(new HttpError(413, 'Body too large')); req.destroy(); } else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}
function parseMultipart(buf, contentType) { // -> [{name, filename, mime, data}]
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) fail(400, 'Expected multipart/form-data');
  const delim = Buffer.from(`--${m[1] || m[2]}`), parts = [];
  let pos = buf.indexOf(delim);
  while (pos >= 0) {
    const start = pos + delim.length;
    if (buf.slice(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(delim, start);
    if (next < 0) break;
    const part = buf.slice(start + 2, next - 2); // skip CRLF after delimiter and before the next one
    const sep = part.indexOf('\r\n\r\n');
    const head = part.slice(0, sep).toString('utf8');
    parts.push({
      name: (/name="([^"]*)"/i.exec(head) || [])[1],
      filename: (/filename="([^"]*)"/i.exec(head) || [])[1],
      mime: ((/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1] || 'application/octet-stream').trim(),
      data: part.slice(sep + 4),
    });
    pos = next;
  }
  return parts;
}
const EXT = { 'image/jpeg': '.jpg', 'image/png': '.png', 'image/webp': '.webp', 'audio/mp4': '.m4a', 'application/pdf': '.pdf', 'text/plain': '.txt' };
function storeFile(data, mime, filename) {
  const name = newId() + (EXT[mime] || path.extname(filename || '') || '.bin');
  fs.writeFileSync(path.join(uploadDir, name), data);
  files.set(name, { file: path.join(uploadDir, name), mime });
  return `/uploads/${name}`;
}
function serveUpload(req, res, name, query) {
  const f = files.get(name);
  if (!f) return send(res, 404, { message: 'Not found' });
  const data = fs.readFileSync(f.file);
  const headers = { 'Content-Type': f.mime, 'Accept-Ranges': 'bytes' };
  if (query.get('dl')) headers['Content-Disposition'] = `attachment; filename*=UTF-8''${encodeURIComponent(query.get('dl'))}`;
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (range && (range[1] || range[2])) {
    const start = range[1] ? Number(range[1]) : Math.max(0, data.length - Number(range[2]));
    const end = range[1] && range[2] ? Math.min(Number(range[2]), data.length - 1) : data.length - 1;
    if (start >= data.length || start > end) { res.writeHead(416, { 'Content-Range': `bytes */${data.length}` }); return res.end(); }
    res.writeHead(206, { ...headers, 'Content-Range': `bytes ${start}-${end}/${data.length}`, 'Content-Length': end - start + 1 });
    return res.end(req.method === 'HEAD' ? undefined : data.slice(start, end + 1));
  }
  res.writeHead(200, { ...headers, 'Content-Length': data.length });
  res.end(req.method === 'HEAD' ? undefined : data);
}
function authOf(req) { // -> {user, installationId} or null
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  return m ? tokenAuth(m[1].trim()) : null;
}
function tokenAuth(token) {
  const rec = accessTokens.get(token);
  if (!rec || rec.expiresAt <= now()) { if (rec) accessTokens.delete(token); return null; }
  const user = userById(rec.userId);
  return user ? { user, installationId: rec.installationId, token } : null;
}

// ─── auth ─────────────────────────────────────────────────────────────────────
function issueTokens(u, inst, withRefresh) {
  const accessToken = newToken();
  accessTokens.set(accessToken, { userId: u._id, installationId: inst.id, expiresAt: now() + CFG.accessTtlMs });
  const out = { accessToken, user: userLite(u) };
  if (withRefresh) { inst.refreshToken = newToken(); out.refreshToken = inst.refreshToken; }
  return out;
}
function bindInstallation(u, installationId, platform) {
  if (!installationId) fail(400, 'installationId is required');
  const inst = { id: installationId, userId: u._id, platform: platform || 'android', revoked: false, refreshToken: null };
  installations.set(installationId, inst);
  return inst;
}
function checkPin(u, pin) { // throws PIN_LOCKED / PIN_WRONG
  if (u.pinLockedUntil > now()) fail(423, 'PIN is locked', 'PIN_LOCKED', { until: iso(u.pinLockedUntil) });
  if (pin === u.pin) { u.pinMisses = 0; return; }
  u.pinMisses += 1;
  if (u.pinMisses >= CFG.pinMaxMisses) {
    u.pinMisses = 0; u.pinLockedUntil = now() + CFG.pinLockMs;
    fail(423, 'PIN is locked', 'PIN_LOCKED', { until: iso(u.pinLockedUntil) });
  }
  fail(401, 'Wrong PIN', 'PIN_WRONG', { retriesLeft: CFG.pinMaxMisses - u.pinMisses });
}
function takeSession(token) {
  const s = sessions.get(token);
  if (!s || s.expiresAt <= now() || !userById(s.userId)) fail(401, 'Session expired, request a new code', 'CHALLENGE_STALE');
  return s;
}
function issueCode(u, purpose) {
  const code = String(crypto.randomInt(0, 1_000_000)).padStart(6, '0');
  otps.set(`${purpose}:${u.email}`, { code, expiresAt: now() + CFG.otpTtlMs, misses: 0 });
  mailbox.set(u.email, { email: u.email, code, purpose, createdAt: iso() });
}
function checkCode(u, purpose, code) {
  const key = `${purpose}:${u.email}`, o = otps.get(key);
  if (!o || o.expiresAt <= now()) fail(400, 'Invalid or expired code', 'OTP_INVALID');
  if (String(code || '').trim() !== o.code) {
    if (++o.misses >= 5) otps.delete(key);
    fail(400, 'Invalid or expired code', 'OTP_INVALID');
  }
  otps.delete(key);
}
function activeInstallation(installationId) {
  const inst = installations.get(installationId);
  if (!inst) fail(404, 'Installation not found', 'INSTALLATION_NOT_FOUND');
  const u = userById(inst.userId);
  if (inst.revoked || !u) fail(403, 'This device was signed out', 'DEVICE_REVOKED');
  if (u.pinResetRequired) fail(403, 'PIN recovery required', 'RECOVERY_REQUIRED');
  return { inst, u };
}
function forceLogout(u, reason) {
  dropTokens((t) => t.userId === u._id);
  for (const inst of installations.values()) if (inst.userId === u._id) { inst.revoked = true; inst.refreshToken = null; }
  emit(userRoom(u._id), 'forceLogout', { reason });
  setTimeout(() => io.in(userRoom(u._id)).disconnectSockets(true), 500);
}

// ─── tickets and messages ─────────────────────────────────────────────────────
function ticketOfUser(u, id) {
  const t = tickets.get(id);
  if (!t || t.userId !== u._id) fail(404, 'Ticket not found');
  return t;
}
const ticketMessages = (t) => t.messageIds.map((id) => messages.get(id));
function view(m) { // stored message -> TicketMessage wire form
  const t = tickets.get(m.chatID);
  const out = { ...m, message: { ...m.message }, isCheck: false };
  delete out.seq;
  if (m.role === 'user') out.readByStaff = m.seq <= t.staffReadSeq; else out.readByUser = m.seq <= t.userReadSeq;
  if (m.deletedAt) { out.message = { msg: '', sendTime: m.message.sendTime }; delete out.voice; delete out.replyTo; }
  return out;
}
function replySnapshot(ticket, replyToId) {
  const r = replyToId && messages.get(replyToId);
  if (!r || r.chatID !== ticket._id || r.deletedAt) return undefined;
  return { _id: r._id, nickname: r.nickname, role: r.role, message: { ...r.message }, ...(r.senderTitle ? { senderTitle: r.senderTitle } : {}) };
}
function addMessage(t, fields) {
  const at = now();
  const m = { _id: newId(), chatID: t._id, seq: t.messageIds.length + 1, createdAt: iso(at), ...fields };
  m.message = { sendTime: moscow.format(new Date(at)), ...fields.message };
  messages.set(m._id, m); t.messageIds.push(m._id); t.updatedAt = iso(at);
  emit(ticketRoom(t._id), 'receiveMessage', { message: view(m) });
  return m;
}
function streakOf(t) { // the user's messages since the last staff message
  let n = 0;
  for (const m of ticketMessages(t).reverse()) { if (m.deletedAt) continue; if (m.role !== 'user') break; n += 1; }
  return n;
}
function lastMessageOf(t) {
  const m = ticketMessages(t).reverse().find((x) => !x.deletedAt);
  if (!m) return undefined;
  return { _id: m._id, msg: m.message.msg, sendTime: m.message.sendTime, role: m.role, images: m.message.images,
    hasVoice: !!m.voice, hasFiles: !!(m.message.files && m.message.files.length), createdAt: m.createdAt };
}
function listItem(t) {
  const unreadCount = ticketMessages(t).filter((m) => m.role !== 'user' && !m.deletedAt && m.seq > t.userReadSeq).length;
  const out = { _id: t._id, issue: t.issue, status: t.status, isActive: t.isActive, unreadCount, createdAt: t.createdAt, updatedAt: t.updatedAt };
  const last = lastMessageOf(t);
  return last ? { ...out, lastMessage: last } : out;
}
function closeTicket(t) {
  if (!t.isActive) return;
  Object.assign(t, { isActive: false, status: CLOSED, closedAt: iso(), updatedAt: iso() });
  emit([ticketRoom(t._id), userRoom(t.userId)], 'ticketClosed', { ticketId: t._id });
}
function stubAttachment(item, kind) { // staff images/files: a path, or {name, mime, base64} stored on disk
  if (typeof item === 'string') return item;
  const data = item.base64 !== undefined ? Buffer.from(item.base64, 'base64') : Buffer.from(String(item.text ?? ''));
  const mime = item.mime || (kind === 'image' ? 'image/jpeg' : 'application/octet-stream');
  const p = item.path || storeFile(data, mime, item.name);
  return kind === 'image' ? p : { path: p, name: item.name || path.basename(p), size: item.size ?? data.length, mime };
}

// ─── routes ───────────────────────────────────────────────────────────────────
const routes = [];
const route = (method, pattern, opts, handler) => {
  const keys = [];
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '$');
  routes.push({ method, re, keys, handler, auth: opts.auth });
};
const OK = {};

route('POST', '/api/auth/mobile/request-otp', {}, ({ body }) => {
  const email = String(body.email || '').trim().toLowerCase();
  if (!/^[^@\s]+@[^@\s]+$/.test(email)) fail(400, 'Invalid e-mail');
  const u = ensureUser(email);
  u.otpTimes = u.otpTimes.filter((t) => t > now() - CFG.otpWindowMs);
  if (u.otpTimes.length >= CFG.otpMaxPerWindow) {
    const retryAfterSec = Math.ceil((u.otpTimes[0] + CFG.otpWindowMs - now()) / 1000);
    fail(429, 'Too many codes requested', 'RATE_LIMITED', { retryAfterSec });
  }
  u.otpTimes.push(now());
  issueCode(u, 'login');
  return OK;
});
route('POST', '/api/auth/mobile/verify-otp', {}, ({ body }) => {
  const email = String(body.email || '').trim().toLowerCase();
  const u = users.get(email);
  if (!u) fail(400, 'Invalid or expired code', 'OTP_INVALID');
  checkCode(u, 'login', body.code);
  const action = !u.pin ? 'setup_pin' : u.pinResetRequired ? 'reset_pin' : 'verify_pin';
  const sessionToken = newToken();
  sessions.set(sessionToken, { userId: u._id, installationId: body.installationId, action, expiresAt: now() + CFG.sessionTtlMs });
  return { sessionToken, action, user: userLite(u) };
});
route('POST', '/api/auth/mobile/setup-pin-and-bind', {}, ({ body }) => {
  const s = takeSession(body.sessionToken), u = userById(s.userId);
  if (!/^\d{6}$/.test(String(body.pin || ''))) fail(400, 'PIN must be 6 digits');
  if (body.mode === 'reset' ? s.action !== 'reset_pin' : s.action === 'reset_pin') fail(400, 'Wrong mode for this session');
  if (body.mode !== 'reset' && u.pin) fail(409, 'PIN is already set', 'PIN_ALREADY_SET');
  Object.assign(u, { pin: String(body.pin), pinMisses: 0, pinLockedUntil: 0, pinResetRequired: false });
  sessions.delete(body.sessionToken);
  return issueTokens(u, bindInstallation(u, body.installationId, body.platform), !!body.biometricRequested);
});
route('POST', '/api/auth/mobile/verify-pin-and-bind', {}, ({ body }) => {
  const s = takeSession(body.sessionToken), u = userById(s.userId);
  if (s.action !== 'verify_pin') fail(400, 'Wrong step for this session');
  checkPin(u, String(body.pin || ''));
  sessions.delete(body.sessionToken);
  return issueTokens(u, bindInstallation(u, body.installationId, body.platform), !!body.biometricRequested);
});
route('POST', '/api/auth/mobile/unlock/challenge', {}, ({ body }) => {
  activeInstallation(body.installationId);
  const challengeId = newToken();
  challenges.set(challengeId, { installationId: body.installationId, expiresAt: now() + CFG.challengeTtlSec * 1000 });
  return { challengeId, expiresInSec: CFG.challengeTtlSec };
});
route('POST', '/api/auth/mobile/unlock/complete', {}, ({ body }) => {
  const c = challenges.get(body.challengeId);
  challenges.delete(body.challengeId);
  if (!c || c.installationId !== body.installationId) fail(400, 'Unknown challenge', 'CHALLENGE_INVALID');
  if (c.expiresAt <= now()) fail(400, 'Challenge expired', 'CHALLENGE_STALE');
  const { inst, u } = activeInstallation(body.installationId);
  checkPin(u, String(body.pin || ''));
  return issueTokens(u, inst, false);
});
route('POST', '/api/auth/mobile/unlock/biometric', {}, ({ body }) => {
  const { inst, u } = activeInstallation(body.installationId);
  if (!['android', 'ios'].includes(inst.platform)) fail(403, 'Biometric sign-in is not allowed here', 'BIOMETRIC_PLATFORM_NOT_ALLOWED');
  if (!inst.refreshToken || body.refreshToken !== inst.refreshToken) fail(401, 'Refresh token is invalid', 'REFRESH_INVALID');
  return issueTokens(u, inst, true);
});
route('POST', '/api/auth/mobile/biometric/enable', { auth: true }, ({ body, auth }) => {
  const inst = installations.get(body.installationId);
  if (!inst || inst.revoked || inst.id !== auth.installationId) fail(404, 'Installation not found', 'INSTALLATION_NOT_FOUND');
  inst.refreshToken = newToken();
  return { refreshToken: inst.refreshToken };
});
route('POST', '/api/auth/mobile/revoke-installation', {}, ({ body }) => {
  const inst = installations.get(body.installationId);
  // The app deregisters its push token with the same access token right after this call.
  if (inst) { inst.revoked = true; inst.refreshToken = null; }
  return OK;
});
route('POST', '/api/auth/mobile/forgot-pin', {}, ({ body }) => {
  const inst = installations.get(body.installationId);
  if (!inst) fail(404, 'Installation not found', 'INSTALLATION_NOT_FOUND');
  const u = userById(inst.userId);
  if (u) u.pinResetRequired = true; // the next e-mail code leads to reset_pin
  inst.revoked = true; inst.refreshToken = null;
  dropTokens((t) => t.installationId === inst.id);
  return OK;
});
route('POST', '/api/auth/mobile/delete-account/request', { auth: true }, ({ auth }) => {
  const u = auth.user, wait = Math.ceil((u.deleteCodeAt + CFG.deleteCodeIntervalSec * 1000 - now()) / 1000);
  if (wait > 0) fail(429, 'Please wait before requesting a new code', 'RATE_LIMITED', { retryAfterSec: wait });
  u.deleteCodeAt = now();
  issueCode(u, 'delete_account');
  return OK;
});
route('POST', '/api/auth/mobile/delete-account/confirm', { auth: true }, ({ body, auth }) => {
  const u = auth.user;
  checkCode(u, 'delete_account', body.code);
  for (const t of tickets.values()) if (t.userId === u._id) closeTicket(t);
  for (const [k, p] of pushTokens) if (p.userId === u._id) pushTokens.delete(k);
  forceLogout(u, 'account_deleted');
  users.delete(u.email);
  return OK;
});
route('GET', '/api/auth/restriction-status', { auth: true }, ({ auth }) => {
  const r = restrictionOf(auth.user);
  return r ? { supportBlockedUntil: r.until, ...(r.reason ? { supportBlockReason: r.reason } : {}) } : {};
});

route('GET', '/api/tickets/my', { auth: true }, ({ auth }) =>
  [...tickets.values()].filter((t) => t.userId === auth.user._id && t.isActive).map(listItem));
route('GET', '/api/tickets/my/archive', { auth: true }, ({ auth }) =>
  [...tickets.values()].filter((t) => t.userId === auth.user._id && !t.isActive)
    .sort((a, b) => b.closedAt.localeCompare(a.closedAt))
    .map((t) => ({ _id: t._id, issue: t.issue, status: t.status, closedAt: t.closedAt, createdAt: t.createdAt })));
route('GET', '/api/tickets/my/:id', { auth: true }, ({ auth, params }) => {
  const t = ticketOfUser(auth.user, params.id);
  return { _id: t._id, issue: t.issue, status: t.status, isActive: t.isActive, createdAt: t.createdAt, updatedAt: t.updatedAt };
});
route('GET', '/api/tickets/:id/messages', { auth: true }, ({ auth, params }) =>
  ticketMessages(ticketOfUser(auth.user, params.id)).map(view));
route('POST', '/api/tickets/:id/read', { auth: true }, ({ auth, params, body }) => {
  const t = ticketOfUser(auth.user, params.id);
  const upTo = body.upToMessageId ? messages.get(body.upToMessageId) : null;
  if (body.upToMessageId && (!upTo || upTo.chatID !== t._id)) fail(404, 'Message not found');
  t.userReadSeq = Math.max(t.userReadSeq, upTo ? upTo.seq : t.messageIds.length);
  emit([ticketRoom(t._id), userRoom(t.userId)], 'messagesRead', { ticketId: t._id, reader: 'user', lastReadAt: iso() });
  return OK;
});
route('POST', '/api/tickets/create', { auth: true }, ({ auth, body }) => {
  const u = auth.user, r = restrictionOf(u);
  if (r) fail(403, 'Support is restricted for this account', 'SUPPORT_RESTRICTED', { until: r.until, reason: r.reason });
  const active = activeTicketOf(u);
  if (active) fail(409, 'You already have an active ticket', 'TICKET_ALREADY_ACTIVE', { ticketId: active._id });
  const text = String(body.message || '').trim();
  if (!text) fail(400, 'Message is required');
  let issue = String(body.issue || '').trim(), purchaseId;
  const wanted = body.purchaseId ?? body.productId; // TicketsStore currently writes productId
  if (wanted) {
    if (u.purchases.status === 'unlinked') fail(422, 'No purchases are linked to this account', 'PURCHASES_UNLINKED');
    if (u.purchases.status !== 'ok') fail(503, 'Purchases are unavailable right now', 'PURCHASES_UNAVAILABLE');
    const p = u.purchases.purchases.find((x) => x.id === wanted);
    if (!p) fail(404, 'Purchase not found', 'PURCHASE_NOT_FOUND');
    purchaseId = p.id; issue = issue || p.productName;
  }
  if (!issue) fail(400, 'Issue is required');
  const t = { _id: newId(), userId: u._id, issue, createIssue: issue, purchaseId, status: OPEN, isActive: true,
    createdAt: iso(), updatedAt: iso(), closedAt: null, messageIds: [], userReadSeq: 0, staffReadSeq: 0 };
  tickets.set(t._id, t);
  addMessage(t, { senderID: u._id, nickname: u.nickname, role: 'user', message: { msg: text } });
  setTimeout(() => emit(userRoom(u._id), 'ticketReady', { ticketId: t._id }), 50);
  return { ticket: { _id: t._id, issue: t.issue, status: t.status, isActive: t.isActive, createIssue: t.createIssue } };
});
route('GET', '/api/tickets/purchase-options', { auth: true }, ({ auth }) => auth.user.purchases);
route('POST', '/api/tickets/upload', { auth: true }, ({ auth, query, raw, req }) => {
  const t = ticketOfUser(auth.user, query.get('ticketId'));
  if (!t.isActive) fail(409, 'Ticket is closed');
  const parts = parseMultipart(raw, req.headers['content-type']).filter((p) => p.name === 'images' && p.filename !== undefined);
  if (!parts.length) fail(400, 'No images');
  if (parts.length > 5) fail(400, 'At most 5 images');
  if (parts.some((p) => !p.mime.startsWith('image/'))) fail(415, 'Only images are accepted');
  return { urls: parts.map((p) => storeFile(p.data, p.mime, p.filename)) };
});
route('POST', '/api/tickets/voice-upload', { auth: true }, ({ auth, query, raw, req }) => {
  const t = ticketOfUser(auth.user, query.get('ticketId'));
  if (!t.isActive) fail(409, 'Ticket is closed');
  const part = parseMultipart(raw, req.headers['content-type']).find((p) => p.name === 'voice');
  if (!part || !part.data.length) fail(400, 'No voice file');
  if (!part.mime.startsWith('audio/')) fail(415, 'Only audio is accepted');
  return { url: storeFile(part.data, part.mime, part.filename) };
});
route('POST', '/api/tickets/messages/:id/transcribe', { auth: true }, ({ auth, params }) => {
  const m = messages.get(params.id);
  if (!m || m.deletedAt) fail(404, 'Message not found');
  ticketOfUser(auth.user, m.chatID);
  if (!m.voice) return { status: 'none' };
  if (['idle', 'none', 'failed'].includes(m.voice.transcriptStatus)) m.voice.transcriptStatus = 'pending';
  return { status: m.voice.transcriptStatus };
});
route('GET', '/api/widget/config', {}, () => ({ voice: { mobile: CFG.voiceMobile, maxDurationSec: CFG.voiceMaxSec } }));

route('POST', '/api/push/register-token', { auth: true }, ({ auth, body }) => {
  if (!body.token || !body.deviceId) fail(400, 'token and deviceId are required');
  pushTokens.set(String(body.deviceId), { token: String(body.token), userId: auth.user._id, platform: body.platform || 'android', at: iso() });
  return OK;
});
route('DELETE', '/api/push/token', { auth: true }, ({ auth, body }) => {
  const p = pushTokens.get(String(body.deviceId));
  if (p && p.userId === auth.user._id) pushTokens.delete(String(body.deviceId));
  return OK;
});
route('GET', '/api/push/status', { auth: true }, ({ auth }) =>
  ({ registered: [...pushTokens.values()].some((p) => p.userId === auth.user._id) }));
route('GET', '/api/push/notifications', { auth: true }, ({ auth }) => [...(auth.user.notifications || [])].reverse());
route('POST', '/api/push/notifications/read-all', { auth: true }, ({ auth }) => {
  for (const n of auth.user.notifications || []) n.isRead = true;
  return OK;
});
route('POST', '/api/push/notifications/:id/read', { auth: true }, ({ auth, params }) => {
  const n = (auth.user.notifications || []).find((x) => x.id === params.id);
  if (!n) fail(404, 'Notification not found');
  n.isRead = true;
  return OK;
});

// ─── /stub/: what staff and other services do (no auth) ───────────────────────
const stubTicket = (id) => tickets.get(id) || fail(404, 'Ticket not found');
const stubUser = (email) => users.get(String(email || '').trim().toLowerCase()) || fail(404, 'User not found');

route('GET', '/stub/mailbox', {}, ({ query }) =>
  mailbox.get(String(query.get('email') || '').trim().toLowerCase()) || fail(404, 'No code for this e-mail'));
route('POST', '/stub/tickets/:id/reply', {}, ({ params, body }) => {
  const t = stubTicket(params.id);
  if (!t.isActive) fail(409, 'Ticket is closed');
  const m = addMessage(t, {
    senderID: 'staff', nickname: body.nickname || 'Support', role: 'support', senderTitle: body.senderTitle || 'operator',
    message: { msg: String(body.text || ''), ...(body.images ? { images: body.images.map((x) => stubAttachment(x, 'image')) } : {}),
      ...(body.files ? { files: body.files.map((x) => stubAttachment(x, 'file')) } : {}) },
    ...(body.card !== undefined ? { card: body.card } : {}),
    ...(body.replyToMessageId && replySnapshot(t, body.replyToMessageId) ? { replyTo: replySnapshot(t, body.replyToMessageId) } : {}),
  });
  const u = userById(t.userId);
  if (u && !Object.values(presence).some((p) => p.userId === u._id && p.ticketId === t._id && p.active)) {
    recordPush(u, { title: m.nickname, body: m.message.msg, ticketId: t._id });
  }
  return view(m);
});
route('POST', '/stub/tickets/:id/close', {}, ({ params }) => { closeTicket(stubTicket(params.id)); return OK; });
route('POST', '/stub/tickets/:id/read', {}, ({ params }) => {
  const t = stubTicket(params.id);
  t.staffReadSeq = t.messageIds.length;
  emit([ticketRoom(t._id), userRoom(t.userId)], 'messagesRead', { ticketId: t._id, reader: 'staff', lastReadAt: iso() });
  return OK;
});
route('POST', '/stub/messages/:id/delete', {}, ({ params }) => {
  const m = messages.get(params.id) || fail(404, 'Message not found');
  if (!m.deletedAt) m.deletedAt = iso();
  emit([ticketRoom(m.chatID), userRoom(tickets.get(m.chatID).userId)], 'messageDeleted',
    { ticketId: m.chatID, messageId: m._id, deletedAt: m.deletedAt, ...(m.clientMessageId ? { clientMessageId: m.clientMessageId } : {}) });
  return OK;
});
route('POST', '/stub/typing', {}, ({ body }) => {
  const t = stubTicket(body.ticketId);
  emit(ticketRoom(t._id), 'userTyping', { ticketId: t._id, text: String(body.text ?? '') });
  return OK;
});
route('POST', '/stub/restrict', {}, ({ body }) => {
  const u = ensureUser(body.email);
  u.restriction = { until: body.until || PERMANENT, reason: body.reason || null };
  emit(userRoom(u._id), 'supportRestricted', { ...(u.restriction.reason ? { reason: u.restriction.reason } : {}), until: u.restriction.until });
  return OK;
});
route('POST', '/stub/unrestrict', {}, ({ body }) => {
  const u = stubUser(body.email);
  u.restriction = null;
  emit(userRoom(u._id), 'supportRestricted', { until: iso() }); // an until that has passed lifts the ban
  return OK;
});
route('POST', '/stub/expire-tokens', {}, ({ body }) => { const u = stubUser(body.email); dropTokens((t) => t.userId === u._id); return OK; }); // access tokens run out
route('POST', '/stub/force-logout', {}, ({ body }) => { forceLogout(stubUser(body.email), body.reason || 'session_invalidated'); return OK; });
route('POST', '/stub/notify', {}, ({ body }) => {
  const u = stubUser(body.email);
  const n = { id: newId(), title: String(body.title || ''), body: String(body.body || ''),
    ...(body.ticketId ? { data: { ticketId: String(body.ticketId) } } : {}),
    type: body.type || (body.ticketId ? 'ticket' : 'push'), source: body.source || (body.ticketId ? 'auto' : 'campaign'),
    isRead: false, createdAt: iso() };
  (u.notifications ||= []).push(n);
  emit(userRoom(u._id), 'notification:created', n);
  recordPush(u, { title: n.title, body: n.body, ...(body.ticketId ? { ticketId: String(body.ticketId) } : {}) });
  return n;
});
route('POST', '/stub/purchases', {}, ({ body }) => {
  const u = ensureUser(body.email);
  u.purchases = { status: body.status || 'ok', purchases: Array.isArray(body.purchases) ? body.purchases : [] };
  return u.purchases;
});
route('POST', '/stub/transcript', {}, ({ body }) => {
  const m = messages.get(body.messageId) || fail(404, 'Message not found');
  if (!m.voice) fail(400, 'Not a voice message');
  const status = body.status || 'done', text = String(body.text ?? '');
  m.voice.transcriptStatus = status;
  if (status === 'done') m.message.msg = text;
  emit(ticketRoom(m.chatID), 'messageTranscript', { ticketId: m.chatID, messageId: m._id, text, ...(body.lang ? { lang: body.lang } : {}),
    status, durationMs: m.voice.durationMs });
  return OK;
});
route('GET', '/stub/state', {}, () => ({
  users: [...users.values()].map((u) => ({ ...userLite(u), pinSet: !!u.pin, pinLockedUntil: u.pinLockedUntil ? iso(u.pinLockedUntil) : null,
    pinResetRequired: u.pinResetRequired, restriction: restrictionOf(u), purchases: u.purchases })),
  installations: [...installations.values()].map((i) => ({ id: i.id, userId: i.userId, platform: i.platform, revoked: i.revoked, biometric: !!i.refreshToken })),
  tickets: [...tickets.values()].map((t) => ({ ...listItem(t), userId: t.userId, closedAt: t.closedAt, messages: ticketMessages(t).map(view) })),
  pushTokens: [...pushTokens].map(([deviceId, p]) => ({ deviceId, ...p })),
  pushes, presence: Object.values(presence), typing, events, uploadDir,
}));

// ─── HTTP server ──────────────────────────────────────────────────────────────
async function handle(req, res) {
  const url = new URL(req.url, 'http://stub');
  try {
    if ((req.method === 'GET' || req.method === 'HEAD') && url.pathname.startsWith('/uploads/')) {
      return serveUpload(req, res, decodeURIComponent(url.pathname.slice('/uploads/'.length)), url.searchParams);
    }
    let r, match;
    for (r of routes) if (r.method === req.method && (match = r.re.exec(url.pathname))) break;
    if (!match) fail(404, `No route ${req.method} ${url.pathname}`);
    const params = Object.fromEntries(r.keys.map((k, i) => [k, decodeURIComponent(match[i + 1])]));
    const raw = await readBody(req);
    let body = {};
    if (!/multipart\//i.test(req.headers['content-type'] || '') && raw.length) {
      try { body = JSON.parse(raw.toString('utf8')) || {}; } catch { fail(400, 'Body is not JSON'); }
    }
    const auth = r.auth ? authOf(req) : null;
    if (r.auth && !auth) fail(401, 'Unauthorized');
    send(res, 200, r.handler({ req, params, query: url.searchParams, body, raw, auth }));
  } catch (e) {
    if (!(e instanceof HttpError)) { console.error(e); e = new HttpError(500, 'Internal error'); }
    const extra = e.extra || {};
    send(res, e.status, { message: e.message, ...(e.serverCode ? { serverCode: e.serverCode } : {}), ...extra },
      extra.retryAfterSec ? { 'Retry-After': String(extra.retryAfterSec) } : {});
  }
}
const server = http.createServer(handle);

// ─── Socket.IO ────────────────────────────────────────────────────────────────
io = new Server(server, { path: '/socket.io' });
io.use((socket, next) => {
  const auth = tokenAuth(String((socket.handshake.auth || {}).token || ''));
  if (!auth) return next(new Error('unauthorized'));
  socket.data = { userId: auth.user._id, connectionMode: socket.handshake.auth.connectionMode, platform: socket.handshake.auth.platform };
  next();
});
io.on('connection', (socket) => {
  const user = () => userById(socket.data.userId);
  socket.join(userRoom(socket.data.userId));
  const leaveTickets = () => { for (const room of socket.rooms) if (room.startsWith('ticket:')) socket.leave(room); };

  socket.on('joinTicket', (p = {}) => {
    leaveTickets();
    const t = p && p.ticketId && tickets.get(p.ticketId);
    if (t && t.userId === socket.data.userId) socket.join(ticketRoom(t._id));
  });
  socket.on('chatPresence', (p = {}) => {
    presence[socket.id] = { userId: socket.data.userId, ticketId: p.ticketId, active: !!p.active, at: iso() };
  });
  socket.on('typing', (p = {}) => {
    typing.push({ userId: socket.data.userId, ticketId: p.ticketId, text: String(p.text ?? ''), at: iso() }); clip(typing, 50);
  });
  socket.on('disconnect', () => { delete presence[socket.id]; });

  socket.on('sendMessage', (p = {}, ack = () => {}) => {
    if (typeof ack !== 'function') ack = () => {};
    const u = user(), cid = p.clientMessageId || undefined, limit = { max: CFG.sendMax, windowMs: CFG.sendWindowMs };
    const reject = (code, extra = {}) => ack({ ok: false, code, ...(cid ? { clientMessageId: cid } : {}), ...extra });
    if (!u) return reject('unauthorized');
    const t = tickets.get(p.ticketId);
    if (!t || t.userId !== u._id) return reject('not_found');
    if (!t.isActive) return reject('ticket_closed');
    const r = restrictionOf(u);
    if (r) { emit(socket.id, 'supportRestricted', { ...(r.reason ? { reason: r.reason } : {}), until: r.until }); return reject('restricted'); }
    const text = String(p.text ?? ''), images = Array.isArray(p.images) ? p.images.map(String) : [];
    if (!text.trim() && !images.length && !p.voicePath) return reject('empty');
    if (cid && u.clientIds.has(cid)) return reject('replay');
    const at = now();
    u.sendTimes = u.sendTimes.filter((x) => x > at - CFG.sendWindowMs);
    if (u.sendTimes.length >= CFG.sendMax) return reject('rate_limited', { retryAfterMs: u.sendTimes[0] + CFG.sendWindowMs - at, limit });
    if (u.cooldownUntil > at) return reject('rate_limited', { retryAfterMs: u.cooldownUntil - at, limit });

    u.sendTimes.push(at);
    if (cid) u.clientIds.add(cid);
    const reply = replySnapshot(t, p.replyToMessageId);
    const m = addMessage(t, {
      senderID: u._id, nickname: String(p.nickname || u.nickname), role: 'user', ...(cid ? { clientMessageId: cid } : {}),
      message: { msg: text, ...(images.length ? { images } : {}), ...(p.voicePath ? { voice: { url: String(p.voicePath) } } : {}) },
      ...(p.voicePath ? { voice: { url: String(p.voicePath), durationMs: Number(p.voiceDurationMs) || 0,
        waveform: Array.isArray(p.voiceWaveform) ? p.voiceWaveform.map(Number) : [], transcriptStatus: 'idle' } } : {}),
      ...(reply ? { replyTo: reply } : {}),
    });
    const unansweredStreak = streakOf(t);
    const over = unansweredStreak - CFG.streakCooldownAfter;
    const cooldownMs = over > 0 ? Math.min(CFG.cooldownMaxMs, over * CFG.streakCooldownStepMs) : 0;
    u.cooldownUntil = at + cooldownMs;
    ack({ ok: true, messageId: m._id, ...(cid ? { clientMessageId: cid } : {}), cooldownMs, unansweredStreak, limit });
  });
});

server.listen(Number(process.env.PORT ?? 3001), '127.0.0.1', () => {
  console.log(`listening on ${server.address().port}`);
});
