'use strict';
/*
 * Stand-in for the meeting back end: the site (domain.xml, the proxy.jsp actions, uploads and
 * roll-call sheets), the room signalling socket.io server, and the conference server that the SDK
 * stand-in talks to (/createToken/, the /conference namespace and the /rooms REST API).
 * It is not the real service: no media flows, all state lives in memory until the process ends.
 *
 * Start: node server.js [--host H] [--port P] [--data FILE] [--upgrade]
 *   or env HOST, PORT, DATA_FILE, UPGRADE=1, LOG=1 (arguments win). Defaults 127.0.0.1:3004;
 *   port 0 takes a free port. Prints one line "listening <host>:<port>" on stdout.
 */
const fs = require('fs');
const os = require('os');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const { Server } = require('socket.io');

// ---------------------------------------------------------------- settings
function argValue(name) {
  const argv = process.argv.slice(2);
  for (let i = 0; i < argv.length; i++) {
    if (argv[i] === `--${name}`) return argv[i + 1];
    if (argv[i].startsWith(`--${name}=`)) return argv[i].slice(name.length + 3);
  }
  return undefined;
}
const HOST = argValue('host') || process.env.HOST || '127.0.0.1';
const PORT = Number(argValue('port') ?? process.env.PORT ?? 3004);
const DATA_FILE = argValue('data') || process.env.DATA_FILE || path.join(__dirname, 'data.json');
const truthy = (v) => /^(1|true|yes|on)$/i.test(String(v ?? ''));
const FORCE_UPGRADE = process.argv.includes('--upgrade') || truthy(process.env.UPGRADE);
const LOG = truthy(process.env.LOG);
const log = (...a) => { if (LOG) console.error('[stub]', ...a); };

const data = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));

// ---------------------------------------------------------------- helpers
const rid = (n = 8) => crypto.randomBytes(n).toString('hex');
const pad = (n) => String(n).padStart(2, '0');
function serverTime(d = new Date()) { // local "yyyy-MM-dd HH:mm:ss", the form DateUtils parses
  return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
}
const obj = (v) => {
  if (v && typeof v === 'object') return v;
  try { const p = JSON.parse(String(v)); return p && typeof p === 'object' ? p : {}; } catch { return {}; }
};
const safeDecode = (s) => { try { return decodeURIComponent(s.replace(/\+/g, ' ')); } catch { return s; } };
const xml = (s) => String(s ?? '').replace(/[<>&"']/g, (c) => ({ '<': '&lt;', '>': '&gt;', '&': '&amp;', '"': '&quot;', "'": '&apos;' }[c]));
function publicUser(u) { const c = { ...u }; delete c.password; return c; }
function hostOf(headerHost) { // "h:p" -> "h", "[::1]:p" -> "::1"
  const h = String(headerHost || '');
  if (h.startsWith('[')) return h.slice(1, h.indexOf(']'));
  return h.split(':')[0] || HOST;
}

// ---------------------------------------------------------------- rooms and accounts
// Every key the app reads from a room, with a plain default; data.json rooms override them.
const ROOM_DEFAULTS = {
  name: '', roomName: '', roomPwd: '', visitor: '0', roomMaxUsers: '50', hostID: '', note: '',
  ledNote: '', endTime: '', endTipTime: '', state: '0', videosLayout: '0', roomNav: '', wbOnly: '0',
  hideUsers: '0', hideFile: '0', hideMessage: '0', hideVideoUserName: '0', hostSyn: '1', beat: '0',
  sip: '0', sdFlag: '0', pollingFlag: '', fixedUserIDs: '', monitorModel: '0', monitorModelOne: '0',
  autoMic: '0', enterOnMic: '0', limitQueue: '1', checkQueueTime: '0', limitOnMic: '0',
  limitOnSs: '0', limitHost: '0', hideLimitHost: '0', limitVisitorHost: '0', limitVisitorMic: '0',
  limitAllAudio: '0', limitAllVideo: '0', limitAllMessage: '0', limitMessageUserIDs: '',
  limitWhisper: '0', limitMixedStream: '0', limitMixedName: '0', limitZoomMixedVideo: '0',
  onlyMixedStream: '0', limitRoomSetting: '0', limitSetting: '0', limitNote: '0',
  limitUserInfo: '0', limitEditPassword: '0', limitRollcall: '0', limitVote: '0',
  limitPolling: '0', limitPullStream: '0', limitPushStream: '0', limitPhotograph: '0',
  limitFeedback: '0', limitHorn: '0', limitShare: '0', showAndroidShare: '0', shareUrl: '',
  appRecord: '0', limitRecord: '0', maxRecordLen: '0', saveRollcallFlag: '1', saveVoteFlag: '1',
  seeFlag: '1', downloadFlag: '1', publicFile: '1', ssUserID: '', ssn: '', tab: '', hwUID: '',
  hwSID: '', plFile: '', plVideoState: '', wbFile: '', wbImage: '', wbAdmin: '', wbDomain: '',
  uploadUrl: '', uploadRoot: '', uploadType: '', reviewMeetingURL: '', filterWord: '', fr: '',
  fbl: '', sfbl: '', pfbl: '', gID: '', gName: '', ncName: '', ncDesc: '', ntName: '',
};

const rooms = new Map(); // room id -> room state
function makeRoom(fields) {
  const d = { id: String(fields.id), ...ROOM_DEFAULTS, ...fields };
  d.id = String(d.id);
  if (!d.roomName) d.roomName = d.name;
  if (!d.name) d.name = d.roomName;
  d._id = d._id || `room${d.id.replace(/[^A-Za-z0-9_]/g, '')}`; // conference room id
  const room = {
    data: d, listed: false, members: new Map(), queueSeq: 0,
    rollcall: null, signIns: [], rollcallLogs: [], votes: [], files: [], pullStreams: [], groupList: null,
  };
  rooms.set(d.id, room);
  return room;
}
for (const r of data.rooms || []) makeRoom(r).listed = true;
const accounts = (data.accounts || []).map((a) => ({ ...a, id: String(a.id) }));
const swhLogs = new Map();
let visitorSeq = 0;

function roomJson(room, headerHost) {
  const base = `https://${headerHost || `${HOST}:${PORT}`}`;
  return { ...room.data, httpServer: base, uploadUrl: room.data.uploadUrl || `${base}/tcUpload`, uploadRoot: room.data.uploadRoot || `${base}/` };
}
function userJson(a) {
  return {
    id: a.id, name: a.name, account: a.account, password: a.password, userType: a.userType || 'isUser',
    roomAdmin: a.roomAdmin || '0', visitor: '0', headImg: a.headImg || '', publishVideo: '1',
    publishAudio: '1', onMic: '0', sn: '', limitAudio: '0', limitVideo: '0', limitMessage: '0',
    mvs: JSON.stringify(a.mvs || []),
  };
}

// ---------------------------------------------------------------- proxy.jsp actions
const ok = (info, extra) => ({ result: 'Success', resultInfo: info, ...extra });
const fail = (info, extra) => ({ result: 'Fail', resultInfo: info, ...extra });
function roomFor(p) { return rooms.get(String(p.roomID ?? '').trim()); }

const actions = {
  roomInfo(p, req) {
    const room = roomFor(p);
    if (!room) return fail(`Room ${String(p.roomID ?? '').trim()} does not exist`);
    return ok('Room found', { room: roomJson(room, req.headers.host) });
  },
  login(p) {
    const room = roomFor(p);
    if (!room) return fail(`Room ${String(p.roomID ?? '').trim()} does not exist`);
    const account = String(p.account ?? '').trim();
    if (String(p.visitorFlag) === '1') {
      if (room.data.visitor !== '1') return fail('This room does not admit visitors; log in with an account');
      const n = ++visitorSeq;
      return ok('Logged in as visitor', {
        user: {
          id: `v${n}`, name: account || `Visitor ${n}`, account: '', password: '', userType: 'isUser',
          roomAdmin: '0', visitor: '1', headImg: '', publishVideo: '1', publishAudio: '1', onMic: '0',
          sn: '', limitAudio: '0', limitVideo: '0', limitMessage: '0', mvs: '[]',
        },
      });
    }
    if (!account) return fail('Please enter an account');
    const a = accounts.find((x) => x.account === account);
    if (!a || a.password !== String(p.password ?? '').trim()) return fail('Wrong account or password');
    return ok('Logged in', { user: userJson(a) });
  },
  editPassword(p) {
    const a = accounts.find((x) => x.id === String(p.userID ?? ''));
    if (!a) return fail('Unknown user: visitors have no password');
    if (a.password !== String(p.oldPWD ?? '')) return fail('The old password is wrong');
    const next = String(p.newPWD ?? '');
    if (next.length < 6) return fail('The new password needs at least 6 characters');
    a.password = next;
    return ok('Password changed', { password: next });
  },
  getMvs(p) {
    const a = accounts.find((x) => x.id === String(p.userID ?? ''));
    return ok(a ? 'Monitor list' : 'No monitors', { mvs: JSON.stringify(a ? a.mvs || [] : []) });
  },
  vote(p) {
    const room = roomFor(p);
    if (!room) return fail('Room does not exist');
    const rec = { id: rid(4), userID: p.userID || '', account: p.account || '', rnds: p.rnds || '', options: safeDecode(String(p.options || '')), time: serverTime() };
    room.votes.push(rec);
    return ok('Vote saved', { id: rec.id, vote: rec });
  },
  rollcall(p) { // a sign-in
    const room = roomFor(p);
    if (!room) return fail('Room does not exist');
    const rec = addSignIn(room, p.rollcallID, p.userID, nameOf(room, p.userID, p.account), 'proxy');
    return ok('Signed in', { rollcall: rec });
  },
  saveRollcallLog(p) { // the user was shown the roll call
    const room = roomFor(p);
    if (!room) return fail('Room does not exist');
    const rec = { id: rid(4), rollcallID: p.rollcallID || '', userID: p.userID || '', time: serverTime() };
    room.rollcallLogs.push(rec);
    return ok('Roll-call log saved', { id: rec.id, rollcallLog: rec });
  },
  saveUploadFile(p) {
    const room = roomFor(p);
    if (!room) return fail('Room does not exist');
    const f = { id: rid(4), roomID: room.data.id, userID: p.userID || '', fileName: p.fileName || '', fileSize: p.fileSize || '0', fileType: p.fileType || '', count: p.count || '1', publicFile: p.publicFile || '', url: p.url || '', time: serverTime() };
    room.files.push(f);
    return ok('File saved', { id: f.id, file: f });
  },
  saveSWHLog(p) {
    const id = String(p.id || '') || rid(4);
    const keys = ['startTime', 'endTime', 'location', 'hostName', 'attendName', 'reportName', 'issue', 'roomMember', 'record', 'swhYj', 'swhYzyj'];
    const log0 = swhLogs.get(id) || Object.fromEntries(keys.map((k) => [k, '']));
    for (const k of keys) if (p[k] !== undefined) log0[k] = String(p[k]);
    log0.id = id;
    swhLogs.set(id, log0);
    return ok('Log saved', { swhLog: log0 });
  },
  roomList() {
    const list = [...rooms.values()].filter((r) => r.listed)
      .map((r) => ({ id: parseInt(r.data.id, 10), name: r.data.roomName || r.data.name }))
      .filter((r) => Number.isFinite(r.id));
    return ok('Room list', { roomList: list });
  },
};

function nameOf(room, userID, account) {
  for (const m of room.members.values()) if (m.user.id === String(userID)) return m.user.name;
  const a = accounts.find((x) => x.id === String(userID) || (account && x.account === account));
  return a ? a.name : String(userID || '');
}
function addSignIn(room, rollcallID, userID, name, source) {
  const rc = String(rollcallID || '') || (room.rollcall ? room.rollcall.rollcallID : '');
  const uid = String(userID || '');
  let rec = room.signIns.find((s) => s.rollcallID === rc && s.userID === uid);
  if (!rec) { rec = { rollcallID: rc, userID: uid, name: name || uid, time: serverTime(), source }; room.signIns.push(rec); }
  return rec;
}

// ---------------------------------------------------------------- conference server state
const conf = new Map(); // conference room id -> { id, participants, streams, mix, subscriptions, recordings }
const tokens = new Map(); // tokenId -> { room, role, username, used }
const recordingFiles = new Map(); // file base name -> Buffer
function confRoom(id) {
  id = String(id ?? '');
  if (!conf.has(id)) conf.set(id, { id, participants: new Map(), streams: new Map(), mix: [], subscriptions: new Map(), recordings: new Map() });
  return conf.get(id);
}
const mixedId = (c) => `${c.id}-common`;
function layoutOf(c) {
  const n = c.mix.length;
  const k = Math.max(1, Math.ceil(Math.sqrt(n)));
  return c.mix.map((stream, i) => ({
    stream,
    region: { id: String(i + 1), shape: 'rectangle', area: { left: `${i % k}/${k}`, top: `${Math.floor(i / k)}/${k}`, width: `1/${k}`, height: `1/${k}` } },
  }));
}
function mixedStream(c) { return { id: mixedId(c), type: 'mixed', origin: c.id, attributes: {}, layout: layoutOf(c) }; }
function streamList(c) { return [mixedStream(c), ...[...c.streams.values()].map((s) => ({ id: s.id, type: s.type, origin: s.origin, attributes: s.attributes }))]; }
// what is paused (muted) on a stream and on each subscription to it, for tests to read
const subscriptionsOf = (c, id) => [...c.subscriptions.values()].filter((x) => x.streamId === id).map((x) => ({ id: x.id, muted: x.muted }));
function streamInfo(c, id) {
  if (id === mixedId(c)) {
    const m = mixedStream(c);
    return { id: m.id, type: m.type, origin: m.origin, attributes: m.attributes, info: { layout: m.layout, inViews: [], attributes: {} }, subscriptions: subscriptionsOf(c, id) };
  }
  const s = c.streams.get(id);
  if (!s) return null;
  return { id: s.id, type: s.type, origin: s.origin, attributes: s.attributes, info: { inViews: c.mix.includes(id) ? ['common'] : [], attributes: s.attributes, media: s.media }, muted: s.muted, subscriptions: subscriptionsOf(c, id) };
}
let confNs = null;
function layoutChanged(c) {
  confNs.to(`conf:${c.id}`).emit('stream', { status: 'update', id: mixedId(c), data: { field: 'video.layout', value: layoutOf(c) } });
}
function removeStream(c, id) {
  if (!c.streams.delete(id)) return false;
  for (const [sid, sub] of c.subscriptions) if (sub.streamId === id) c.subscriptions.delete(sid);
  confNs.to(`conf:${c.id}`).emit('stream', { status: 'remove', id });
  const i = c.mix.indexOf(id);
  if (i >= 0) { c.mix.splice(i, 1); layoutChanged(c); }
  return true;
}

// ---------------------------------------------------------------- http
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = []; let size = 0;
    req.on('data', (c) => { size += c.length; if (size > 64 * 1024 * 1024) { reject(new Error('body too large')); req.destroy(); } else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}
function send(res, status, body, type = 'application/json; charset=utf-8', extra = {}) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body), 'utf8');
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': buf.length, ...extra });
  res.end(buf);
}
function parseJson(buf) { try { return buf.length ? JSON.parse(buf.toString('utf8')) : null; } catch { return undefined; } }
const uploads = new Map(); // stored name -> { body, type, originalName }
let uploadSeq = 0;

async function handle(req, res) {
  // callers join the root and the proxy path with one or two slashes: "//proxy.jsp" is a path here
  const url = new URL(req.url.replace(/^\/{2,}/, '/'), 'https://stub');
  const p = url.pathname.replace(/\/{2,}/g, '/');
  let method = req.method;
  if (method === 'POST' && req.headers['x-http-method-override']) method = String(req.headers['x-http-method-override']).toUpperCase();
  const body = await readBody(req);
  log(method, p, body.length ? body.toString('utf8').slice(0, 300) : '');
  let m;

  if (p === '/domain.xml' && method === 'GET') {
    const apk = { ...(data.apk || {}) };
    if (FORCE_UPGRADE) apk.upgrade = true;
    const port = server.address().port, d = data.domain || {};
    return send(res, 200, `<?xml version="1.0" encoding="UTF-8"?>\n<root>\n  <httpRoot>${xml(hostOf(req.headers.host))}</httpRoot>\n  <httpPort>${xml(d.httpPort ?? port)}</httpPort>\n  <httpProxy>${xml(d.httpProxy ?? '/proxy.jsp')}</httpProxy>\n  <httpDomainip>${xml(d.httpDomainip || '')}</httpDomainip>\n  <apk>\n    <upgrade>${apk.upgrade ? 'true' : 'false'}</upgrade>\n    <version>${xml(apk.version)}</version>\n    <latestVersion>${xml(apk.latestVersion)}</latestVersion>\n    <remark>${xml(apk.remark)}</remark>\n  </apk>\n</root>\n`, 'application/xml; charset=utf-8');
  }

  if (p === '/proxy.jsp' || p === '/proxy.jsp/') {
    const params = Object.fromEntries(url.searchParams);
    const text = body.toString('utf8');
    if (/json/i.test(req.headers['content-type'] || '') || text.trim().startsWith('{')) Object.assign(params, obj(text));
    else Object.assign(params, Object.fromEntries(new URLSearchParams(text)));
    const action = String(params.action || '').trim();
    const fn = Object.prototype.hasOwnProperty.call(actions, action) ? actions[action] : null;
    return send(res, 200, fn ? fn(params, req) : fail(`Unknown action: ${action || '(none)'}`));
  }

  if ((p === '/createToken/' || p === '/createToken') && method === 'POST') {
    const b = obj(body.toString('utf8'));
    const tokenId = rid(12);
    tokens.set(tokenId, { room: String(b.room ?? ''), role: String(b.role || 'presenter'), username: String(b.username || 'user'), used: false });
    const token = Buffer.from(JSON.stringify({ host: req.headers.host || `${HOST}:${server.address().port}`, secure: true, tokenId })).toString('base64');
    return send(res, 200, token, 'text/plain; charset=utf-8');
  }

  if ((m = /^\/rooms\/([^/]+)\/streams\/([^/]+)\/?$/.exec(p))) {
    const c = confRoom(decodeURIComponent(m[1]));
    const id = decodeURIComponent(m[2]);
    if (method === 'GET' || method === 'POST') {
      const info = streamInfo(c, id);
      return info ? send(res, 200, info) : send(res, 404, { error: `stream ${id} not found` });
    }
    if (method === 'PATCH') {
      const ops = parseJson(body);
      if (!Array.isArray(ops)) return send(res, 400, { error: 'body must be a JSON-patch array' });
      let changed = false;
      for (const op of ops) {
        if (op.path === '/info/inViews') {
          if (!c.streams.has(id)) return send(res, 404, { error: `stream ${id} not found` });
          if (op.op === 'add' && op.value === 'common' && !c.mix.includes(id)) {
            if (c.mix.length >= 25) return send(res, 409, { error: 'the mix holds at most 25 streams' });
            c.mix.push(id); changed = true;
          } else if (op.op === 'remove' && c.mix.includes(id)) { c.mix.splice(c.mix.indexOf(id), 1); changed = true; }
        } else if ((m = /^\/info\/layout\/(\d+)\/stream$/.exec(op.path || '')) && op.op === 'replace') {
          if (id !== mixedId(c)) return send(res, 400, { error: 'layout lives on the mixed stream' });
          const n = Number(m[1]);
          const s = String(op.value);
          if (n >= c.mix.length) return send(res, 400, { error: `no region ${n}` });
          if (!c.streams.has(s)) return send(res, 404, { error: `stream ${s} not found` });
          const at = c.mix.indexOf(s);
          if (at >= 0) [c.mix[at], c.mix[n]] = [c.mix[n], s]; else c.mix[n] = s;
          changed = true;
        } else return send(res, 400, { error: `unsupported patch ${op.op} ${op.path}` });
      }
      if (changed) layoutChanged(c);
      return send(res, 200, streamInfo(c, id));
    }
  }

  if ((m = /^\/rooms\/([^/]+)\/recordings\/?([^/]*)\/?$/.exec(p))) {
    const c = confRoom(decodeURIComponent(m[1]));
    const recId = decodeURIComponent(m[2] || '');
    if (!recId && method === 'POST') {
      const b = parseJson(body) || {};
      const id = rid(8);
      const ext = ['mkv', 'webm'].includes(b.container) ? b.container : 'mp4';
      const rec = { id, file: `${id}.${ext}`, container: b.container || 'auto', media: b.media || {}, startedAt: Date.now(), stoppedAt: null };
      c.recordings.set(id, rec);
      return send(res, 200, { id, storage: { file: `files/recordings/${rec.file}` } });
    }
    if (recId && method === 'DELETE') {
      const rec = c.recordings.get(recId);
      if (!rec) return send(res, 404, { error: `recording ${recId} not found` });
      if (!rec.stoppedAt) {
        rec.stoppedAt = Date.now();
        const text = `stand-in recording ${rec.id} of room ${c.id}, ${Math.round((rec.stoppedAt - rec.startedAt) / 1000)} s, no media\n`;
        recordingFiles.set(rec.file, Buffer.concat([Buffer.from([0, 0, 0, 24]), Buffer.from('ftypisom\0\0\0\0isommp41'), Buffer.from(text)]));
      }
      return send(res, 200, {});
    }
    if (!recId && method === 'GET') return send(res, 200, [...c.recordings.values()].map((r) => ({ id: r.id, storage: { file: `files/recordings/${r.file}` } })));
  }

  if ((m = /^\/recordings\/(.+)$/.exec(p)) && method === 'GET') {
    const buf = recordingFiles.get(path.basename(decodeURIComponent(m[1])));
    return buf ? send(res, 200, buf, 'video/mp4') : send(res, 404, { error: 'no such recording (stopped ones only)' });
  }

  if ((m = /^\/tcexcel\/([^/]*)\/([^/]+)\/?$/.exec(p)) && method === 'GET') {
    const key = safeDecode(m[1]);
    const room = rooms.get(decodeURIComponent(m[2]));
    if (!room) return send(res, 404, { error: 'room does not exist' });
    const head = key.split(/[,;|]/).map((s) => s.trim()).filter(Boolean);
    const cell = (v) => `"${String(v ?? '').replace(/"/g, '""')}"`;
    const rows = [[head[0] || 'name', head[1] || 'time', 'userID', 'rollcallID'], ...room.signIns.map((s) => [s.name, s.time, s.userID, s.rollcallID])];
    const csv = '\ufeff' + rows.map((r) => r.map(cell).join(',')).join('\r\n') + '\r\n';
    const fname = `rollcall-${room.data.id}.csv`;
    return send(res, 200, csv, 'text/csv; charset=utf-8', { 'Content-Disposition': `attachment; filename="${fname}"; filename*=UTF-8''${encodeURIComponent(fname)}` });
  }

  if ((p === '/tcUpload' || p === '/tcUpload/') && method === 'POST') {
    const file = { body, type: req.headers['content-type'] || 'application/octet-stream', originalName: req.headers['x-file-name'] || 'photo.jpg' };
    if (!body.length) return send(res, 400, fail('No file in the request'));
    const ext = path.extname(String(file.originalName)).replace(/[^.A-Za-z0-9]/g, '') || '.jpg';
    const name = `${Date.now()}_${++uploadSeq}${ext}`;
    uploads.set(name, file);
    const root = `https://${req.headers.host}/`;
    return send(res, 200, ok('Uploaded', { fileName: name, originalName: file.originalName, fileSize: file.body.length, path: `upload/${name}`, url: `${root}upload/${name}` }));
  }

  if ((m = /^\/upload\/([^/]+)$/.exec(p)) && method === 'GET') {
    const f = uploads.get(decodeURIComponent(m[1]));
    return f ? send(res, 200, f.body, f.type) : send(res, 404, { error: 'no such upload' });
  }

  return send(res, 404, { error: `no route ${method} ${p}` });
}

// ---------------------------------------------------------------- certificate and server
function makeCertificate(host) {
  const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'meeting-stub-'));
  try {
    const key = path.join(dir, 'key.pem');
    const cert = path.join(dir, 'cert.pem');
    const san = ['DNS:localhost', 'IP:127.0.0.1', 'IP:::1'];
    if (/^[\d.]+$/.test(host) && host !== '127.0.0.1') san.push(`IP:${host}`);
    else if (!/^[\d.:]+$/.test(host) && host !== 'localhost') san.push(`DNS:${host}`);
    execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert, '-days', '365',
      '-subj', '/CN=meeting-stub', '-addext', `subjectAltName=${san.join(',')}`], { stdio: 'ignore' });
    return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
  } finally {
    fs.rmSync(dir, { recursive: true, force: true });
  }
}

const server = https.createServer(makeCertificate(HOST), (req, res) => {
  handle(req, res).catch((e) => { console.error('[stub] error', e); if (!res.headersSent) send(res, 500, { error: String(e.message || e) }); else res.end(); });
});
const io = new Server(server, { allowEIO3: true, maxHttpBufferSize: 32 * 1024 * 1024, cors: { origin: '*' } });

// ---------------------------------------------------------------- room signalling (default namespace)
const roomKey = (room) => `room:${room.data.id}`;
function queueOf(room) {
  return [...room.members.values()].filter((m) => m.user.onMic === '1' && m.queuedAt != null)
    .sort((a, b) => a.queuedAt - b.queuedAt).map((m) => publicUser(m.user));
}
function usersOf(room) {
  const seen = new Set(); const list = [];
  for (const m of room.members.values()) {
    if (seen.has(m.user.id) || m.user.userType === 'isAdmin') continue;
    seen.add(m.user.id); list.push(publicUser(m.user));
  }
  return list;
}
function leaveRoom(socket, announce = true) {
  const room = socket.data.room;
  if (!room) return;
  socket.data.room = null;
  const member = room.members.get(socket.id);
  room.members.delete(socket.id);
  socket.leave(roomKey(room));
  if (!member || !announce) return;
  const uid = member.user.id;
  if ([...room.members.values()].some((m) => m.user.id === uid)) return;
  log('leave', room.data.id, uid);
  io.to(roomKey(room)).emit('onLeave', { user: publicUser(member.user) });
  const o = {};
  if (room.data.hostID === uid) o.hostID = '';
  if (room.data.ssUserID === uid) Object.assign(o, { ssUserID: '', ssn: '', tab: '' });
  if (Object.keys(o).length) {
    Object.assign(room.data, o);
    io.to(roomKey(room)).emit('onSendCmd', { cmd: 'editRoom', roomID: room.data.id, userID: uid, userName: member.user.name, o });
  }
}

io.on('connection', (socket) => {
  socket.data.room = null;
  socket.on('join', (roomArg, userArg) => {
    const r = obj(roomArg);
    const user = publicUser(obj(userArg));
    const roomId = String(r.id ?? r.roomID ?? '').trim();
    if (!roomId || user.id === undefined) { log('join without room id or user id'); return; }
    user.id = String(user.id);
    if (socket.data.room) leaveRoom(socket, socket.data.room.data.id !== roomId);
    let room = rooms.get(roomId);
    if (!room) { // a group sub-room or another room the data file does not list
      room = makeRoom({ id: roomId, roomName: r.roomName || r.name || roomId, gID: r.gID || '', gName: r.gName || '', backToHost: r.backToHost || '', timeToBack: r.timeToBack || '', backTime: r.backTime || '' });
    }
    for (const [sid, m] of room.members) { // the same user on another socket: the older one goes
      if (m.user.id === user.id) {
        room.members.delete(sid);
        m.socket.leave(roomKey(room));
        m.socket.data.room = null;
        m.socket.emit('onSendCmd', { cmd: 'repeatUser', roomID: room.data.id, userID: user.id, userName: user.name });
      }
    }
    const others = new Set([...room.members.values()].map((m) => m.user.id));
    const max = parseInt(room.data.roomMaxUsers, 10);
    if (max > 0 && others.size >= max && user.userType !== 'isServer' && user.userType !== 'isAdmin') {
      socket.emit('onSendCmd', { cmd: 'overRoomUser', roomID: room.data.id, userID: user.id, userName: user.name });
      return;
    }
    if (user.onMic === '1') user.onMic = '0';
    room.members.set(socket.id, { socket, user, queuedAt: null });
    socket.data.room = room;
    socket.join(roomKey(room));
    log('join', room.data.id, user.id, user.name);
    const init = {
      room: roomJson(room, socket.handshake.headers.host), users: usersOf(room), queues: queueOf(room),
      serverTime: serverTime(), _id: room.data._id, pullStreams: room.pullStreams, files: room.files,
    };
    const main = room.data.gID ? rooms.get(room.data.gID) : null; // a group sub-room shows its main room's groups
    if (room.groupList || (main && main.groupList)) init.groupList = room.groupList || main.groupList;
    socket.emit('onInit', init);
    socket.to(roomKey(room)).emit('onJoin', { user: publicUser(user) });
  });

  socket.on('sendCmd', (msgArg) => {
    const msg = obj(msgArg);
    const room = socket.data.room || rooms.get(String(msg.roomID ?? ''));
    if (!room) return;
    const cmd = String(msg.cmd || '');
    const o = msg.o && typeof msg.o === 'object' ? msg.o : null;
    const me = room.members.get(socket.id);
    log('cmd', room.data.id, cmd, JSON.stringify(o || msg.o || '').slice(0, 200));
    if (cmd === 'editRoom' && o) {
      for (const [k, v] of Object.entries(o)) if (k !== 'userID') room.data[k] = v;
    } else if (cmd === 'editUser' && o) {
      const target = String(msg.userID || (me && me.user.id) || '');
      for (const m of room.members.values()) {
        if (m.user.id !== target) continue;
        for (const [k, v] of Object.entries(o)) if (k !== 'first' && k !== 'password') m.user[k] = v;
        if ('onMic' in o) m.queuedAt = o.onMic === '1' ? (o.first === '1' ? -(++room.queueSeq) : ++room.queueSeq) : null;
      }
      const a = accounts.find((x) => x.id === target);
      if (a) { if ('name' in o) a.name = String(o.name); if ('headImg' in o) a.headImg = String(o.headImg); }
    } else if (cmd === 'beat' && o && o.user) {
      o.user = publicUser(obj(o.user));
    } else if (cmd === 'rollcall' && o) {
      if (o.act === 'start') {
        o.rollcallID = String(o.rollcallID || '') || rid(4);
        o.rcTime = o.rcTime || serverTime();
        room.rollcall = { rollcallID: o.rollcallID, rcLen: o.rcLen, rcTime: o.rcTime, userID: msg.userID };
      } else if (o.act === 'sign') {
        addSignIn(room, o.rollcallID, msg.userID, msg.userName || nameOf(room, msg.userID), 'socket');
      } else if (o.act === 'end' && room.rollcall) {
        room.rollcall.ended = serverTime();
      }
    } else if (cmd === 'file' && o) {
      if (o.act === 'add') room.files.push(o);
      else if (['del', 'delete', 'remove'].includes(o.act)) room.files = room.files.filter((f) => String(f.id) !== String(o.id));
    } else if (cmd === 'pullStream' && o) {
      if (o.act === 'add') room.pullStreams.push(o);
      else if (o.act === 'del') room.pullStreams = room.pullStreams.filter((s) => String(s.id) !== String(o.id));
    } else if (cmd === 'cmdGroup' && o) {
      // while grouped, the main room's gID is its own id: a user back from a group is not sent again
      if (o.act === 'start') { room.groupList = Array.isArray(o.groupList) ? o.groupList : []; room.data.gID = room.data.id; }
      else if (o.act === 'end') { room.groupList = null; room.data.gID = ''; }
    }
    if (cmd === 'cmdUser') {
      const target = String(msg.userID || '');
      for (const m of room.members.values()) if (m.user.id === target) m.socket.emit('onSendCmd', msg);
    } else {
      io.to(roomKey(room)).emit('onSendCmd', msg);
      // group commands of a main room reach its group sub-rooms too
      if (cmd === 'cmdGroup') for (const r of rooms.values()) if (r !== room && r.data.gID === room.data.id) io.to(roomKey(r)).emit('onSendCmd', msg);
    }
  });

  socket.on('leave', () => leaveRoom(socket));
  socket.on('disconnect', () => leaveRoom(socket));
});

// ---------------------------------------------------------------- conference signalling (/conference)
confNs = io.of('/conference');
confNs.on('connection', (socket) => {
  let me = null; // { c, id, role, user }
  const reply = (ack, err, result) => { if (typeof ack === 'function') ack(err, err ? undefined : result); };
  const guard = (ack) => { if (!me) { reply(ack, 'not logged in'); return false; } return true; };
  const logout = () => {
    if (!me) return;
    const { c, id } = me;
    for (const s of [...c.streams.values()]) if (s.origin === id) removeStream(c, s.id);
    for (const [sid, sub] of c.subscriptions) if (sub.participantId === id) c.subscriptions.delete(sid);
    c.participants.delete(id);
    socket.leave(`conf:${c.id}`);
    socket.data.participantId = null;
    log('conference logout', c.id, id);
    me = null;
  };

  socket.on('login', (d, ack) => {
    const raw = String(obj(d).token ?? d ?? '');
    let t = null;
    try { t = JSON.parse(Buffer.from(raw, 'base64').toString('utf8')); } catch { t = obj(raw); }
    const entry = t && tokens.get(String(t.tokenId));
    if (!entry) return reply(ack, 'invalid token');
    if (entry.used) return reply(ack, 'token already used');
    if (me) return reply(ack, 'already logged in');
    entry.used = true;
    const c = confRoom(entry.room);
    // a SIP gateway joins with a token username "Sip…": its id, the origin of its streams, starts so too
    me = { c, id: /^Sip/.test(entry.username) ? `${entry.username}-${rid(4)}` : rid(8), role: entry.role, user: entry.username };
    c.participants.set(me.id, { id: me.id, role: me.role, user: me.user });
    socket.data.participantId = me.id;
    socket.join(`conf:${c.id}`);
    socket.to(`conf:${c.id}`).emit('participant', { action: 'join', data: { id: me.id, role: me.role, user: me.user } });
    log('conference login', c.id, me.id);
    reply(ack, null, { id: me.id, room: { id: c.id, streams: streamList(c), participants: [...c.participants.values()] } });
  });

  socket.on('publish', (d, ack) => {
    if (!guard(ack)) return;
    const b = obj(d);
    const s = { id: rid(8), type: 'forward', origin: me.id, attributes: obj(b.attributes), media: obj(b.media), muted: {} };
    me.c.streams.set(s.id, s);
    // the conference announces a new stream to everyone in it, its publisher included
    confNs.to(`conf:${me.c.id}`).emit('stream', { status: 'add', data: { id: s.id, type: s.type, origin: s.origin, attributes: s.attributes } });
    reply(ack, null, { id: s.id });
  });

  socket.on('unpublish', (d, ack) => {
    if (!guard(ack)) return;
    const id = String(obj(d).id ?? '');
    const s = me.c.streams.get(id);
    if (!s || s.origin !== me.id) return reply(ack, `stream ${id} is not yours`);
    removeStream(me.c, id);
    reply(ack, null, {});
  });

  socket.on('subscribe', (d, ack) => {
    if (!guard(ack)) return;
    const streamId = String(obj(d).streamId ?? '');
    if (streamId !== mixedId(me.c) && !me.c.streams.has(streamId)) return reply(ack, `stream ${streamId} does not exist`);
    const id = rid(8);
    me.c.subscriptions.set(id, { id, streamId, participantId: me.id, media: obj(obj(d).media), muted: {} });
    reply(ack, null, { id });
  });

  socket.on('unsubscribe', (d, ack) => {
    if (!guard(ack)) return;
    me.c.subscriptions.delete(String(obj(d).id ?? ''));
    reply(ack, null, {});
  });

  const control = (map) => (d, ack) => {
    if (!guard(ack)) return;
    const b = obj(d);
    const target = map().get(String(b.id ?? ''));
    if (!target) return reply(ack, `unknown id ${b.id}`);
    if (!['pause', 'play'].includes(b.operation)) return reply(ack, `unknown operation ${b.operation}`);
    target.muted[String(b.data || 'av')] = b.operation === 'pause';
    reply(ack, null, {});
  };
  socket.on('stream-control', control(() => me.c.streams));
  socket.on('subscription-control', control(() => me.c.subscriptions));

  socket.on('logout', (d, ack) => { logout(); reply(typeof d === 'function' ? d : ack, null, {}); });
  socket.on('disconnect', logout);
});

// ---------------------------------------------------------------- start and stop
server.listen(PORT, HOST, () => {
  const a = server.address();
  const host = a.family === 'IPv6' || a.family === 6 ? `[${a.address}]` : a.address;
  process.stdout.write(`listening ${host}:${a.port}\n`);
});
process.on('uncaughtException', (e) => console.error('[stub] uncaught', e));
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0));
