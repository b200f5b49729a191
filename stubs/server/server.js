// STAND-IN for the app's own web server (SelmetecService.basePath) and for the two Google Places
// calls (SelmetecService.placesPath). Written from the app's calls; state lives in memory and is
// seeded from devices.json, places.json and the app's src/main/assets/limits.json.
//
// Start: node stubs/server/server.js [--port=N] [--min-version=N] [--referral]
//   --port: 0 (default, or env PORT) picks a free port; the first stdout line is
//           "stub server listening on http://127.0.0.1:<port>".
//   --min-version: /update answers {update:true} to app versions below it (default 0).
//   --referral: /referral_banner offers a banner page (default: no banner).
// Mails (password reset) are written to stdout. No npm packages.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const opts = {};
for (const a of process.argv.slice(2)) {
  const m = /^--([^=]+)(?:=(.*))?$/.exec(a);
  if (m) opts[m[1]] = m[2] === undefined ? true : m[2];
}
const load = (f) => JSON.parse(fs.readFileSync(path.join(__dirname, f), 'utf8'));

const devices = load('devices.json');
const places = load('places.json');
const limits = load('../../src/main/assets/limits.json');
const minVersion = Number(opts['min-version'] || 0);

const users = [];          // {id, email, username, password, weight, ..., peripherals: [device]}
const tokens = {};         // token -> user
const measurements = [];   // {id, user, creation_date, value, ..., note, log}
const resetCodes = {};     // email -> code
const uploadLinks = {};    // upload id -> user
const files = {};          // name -> {type, data}
let nextUserId = 1, nextMeasureId = 1;

const PROFILE = ['weight', 'sex', 'height', 'birthYear', 'photo_url', 'username', 'start_date', 'locale'];
const ENTRY = ['creation_date', 'value', 'peripheral', 'manual', 'kcal', 'place_city', 'latitude', 'longitude', 'measure_id'];

function userJson(u, token) {
  const o = {user: u.id, email: u.email};
  for (const k of PROFILE) o[k] = u[k] === undefined ? null : u[k];
  o.peripherals = u.peripherals;
  if (token) o.token = token;
  return o;
}

function entryJson(m) {
  const o = {id: m.id};
  for (const k of ENTRY) o[k] = m[k] === undefined ? null : m[k];
  o.note = m.note;
  return o;
}

function newToken(u) {
  const t = crypto.randomBytes(20).toString('hex');
  tokens[t] = u;
  return t;
}

function findUser(email) {
  email = String(email || '').trim().toLowerCase();
  return users.find((u) => u.email.toLowerCase() === email);
}

function page(title, text) {
  return {html: `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${title}</title></head>` +
    `<body><h1>${title}</h1><p>${text}</p></body></html>`};
}

// Great-circle distance in metres.
function distance(lat1, lon1, lat2, lon2) {
  const r = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
    Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lon2 - lon1) * r / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}

function placeJson(p) {
  return {place_id: p.place_id, name: p.name, vicinity: p.vicinity, types: p.types,
    geometry: {location: {lat: p.lat, lng: p.lng}}};
}

// Returns the first part of a multipart/form-data body: {name, filename, type, data}.
function multipart(req, body) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(req.headers['content-type'] || '');
  if (!m) return null;
  const boundary = Buffer.from('--' + (m[1] || m[2]));
  const start = body.indexOf(boundary);
  const headEnd = body.indexOf('\r\n\r\n', start);
  const end = body.indexOf(Buffer.concat([Buffer.from('\r\n'), boundary]), headEnd);
  if (start < 0 || headEnd < 0 || end < 0) return null;
  const head = body.slice(start + boundary.length, headEnd).toString();
  const filename = /filename="([^"]*)"/.exec(head);
  const type = /Content-Type:\s*([^\r\n]+)/i.exec(head);
  return {filename: filename ? path.basename(filename[1]) : 'file',
    type: type ? type[1].trim() : 'application/octet-stream', data: body.slice(headEnd + 4, end)};
}

// Each handler gets (req, body, query, user, host, params) and returns [status, json] or
// {html} / {file}; handlers marked auth answer 401 without a valid token.
const routes = [
  ['GET', '/update', false, (req, b, q) => {
    if (!/^\d+$/.test(q.get('version') || '')) return [400, {error: 'version'}];
    return [200, {update: Number(q.get('version')) < minVersion}];
  }],
  ['POST', '/register', false, (req, b) => {
    const email = String(b.email || '').trim();
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email) || !b.password) return [400, {error: 'email and password required'}];
    if (findUser(email)) return [409, {error: 'user exists'}];
    const u = {id: nextUserId++, email, username: b.username || email, password: String(b.password), peripherals: []};
    users.push(u);
    return [201, userJson(u, newToken(u))];
  }],
  ['POST', '/login', false, (req, b) => {
    const u = findUser(b.email || b.username);
    if (!u || u.password !== String(b.password)) return [401, {error: 'wrong email or password'}];
    return [200, userJson(u, newToken(u))];
  }],
  ['POST', '/pwd_forgot_request', false, (req, b, q, user, host) => {
    const u = findUser(b.email);
    if (!u) return [404, {error: 'email not found'}];
    const code = String(crypto.randomInt(100000, 1000000));
    resetCodes[u.email] = code;
    const link = `${host}/reset?code=${code}&email=${encodeURIComponent(u.email)}`;
    console.log(`MAIL to ${u.email}: Password reset. Your code is ${code}. Or open ${link}`);
    return [200, {}];
  }],
  ['POST', '/pwd_forgot_change', false, (req, b) => {
    const u = findUser(b.email);
    if (!u || !b.code || resetCodes[u.email] !== String(b.code).trim()) return [400, {error: 'code not valid'}];
    if (!b.password) return [400, {error: 'password required'}];
    u.password = String(b.password);
    delete resetCodes[u.email];
    return [200, {}];
  }],
  ['GET', '/user', true, (req, b, q, u) => [200, userJson(u)]],
  ['PUT', '/profile', true, (req, b, q, u) => {
    if (b.user !== undefined && Number(b.user) !== u.id) return [403, {error: 'not your profile'}];
    for (const k of PROFILE) if (k in b) u[k] = b[k];
    return [200, userJson(u)];
  }],
  ['POST', '/pwd_change', true, (req, b, q, u) => {
    if (u.password !== String(b.old_password)) return [403, {error: 'wrong password'}];
    if (!b.new_password) return [400, {error: 'new password required'}];
    u.password = String(b.new_password);
    return [200, {}];
  }],
  ['GET', '/diary_delete', true, (req, b, q, u) => {
    for (let i = measurements.length - 1; i >= 0; i--) if (measurements[i].user === u) measurements.splice(i, 1);
    return [200, {}];
  }],
  ['GET', '/upload/link', true, (req, b, q, u, host) => {
    const id = crypto.randomBytes(8).toString('hex');
    uploadLinks[id] = u;
    return [200, {url: `${host}/upload/${id}`}];
  }],
  ['POST', /^\/upload\/([0-9a-f]+)$/, true, (req, b, q, u, host, m) => {
    if (uploadLinks[m[1]] !== u) return [404, {error: 'upload link not valid'}];
    const part = multipart(req, b);
    if (!part || part.data.length === 0) return [400, {error: 'no file'}];
    delete uploadLinks[m[1]];
    const name = `${m[1]}-${part.filename}`;
    files[name] = part;
    return [201, {fileurl: `${host}/files/${encodeURIComponent(name)}`}];
  }],
  ['GET', /^\/files\/([^/]+)$/, false, (req, b, q, u, host, m) => {
    const f = files[decodeURIComponent(m[1])];
    return f ? {file: f} : [404, {error: 'no such file'}];
  }],
  ['POST', '/connect_name', true, (req, b, q, u) => {
    const name = String(b.name || '').toUpperCase();
    const d = devices.find((x) => x.name.toUpperCase() === name);
    if (!d) return [404, {error: 'device not found'}];
    if (!u.peripherals.some((x) => x.name === d.name)) u.peripherals.push(d);
    return [200, d];
  }],
  ['POST', '/measurement', true, (req, b, q, u) => {
    if (typeof b.value !== 'number' || isNaN(Date.parse(b.creation_date))) return [400, {error: 'value and creation_date required'}];
    const m = {id: nextMeasureId++, user: u, note: null, log: null};
    for (const k of ENTRY) if (k in b) m[k] = b[k];
    m.manual = !!b.manual;
    measurements.push(m);
    return [201, entryJson(m)];
  }],
  ['PUT', /^\/measurement\/(\d+)$/, true, (req, b, q, u, host, p) => {
    const m = measurements.find((x) => x.id === Number(p[1]) && x.user === u);
    if (!m) return [404, {error: 'measurement not found'}];
    if ('note' in b) m.note = b.note;
    return [200, entryJson(m)];
  }],
  ['POST', '/upload_log', true, (req, b, q, u) => {
    const m = measurements.find((x) => x.id === Number(b.measure) && x.user === u);
    if (!m) return [404, {error: 'measurement not found'}];
    m.log = String(b.log || '');
    console.log(`LOG for measurement ${m.id}: ${m.log.split('\n').length} lines`);
    return [201, {}];
  }],
  ['GET', '/measurements', true, (req, b, q, u) =>
    [200, measurements.filter((x) => x.user === u).map(entryJson)]],
  ['GET', '/diary', true, (req, b, q, u) => {
    const days = {};
    const mine = measurements.filter((x) => x.user === u)
      .sort((x, y) => Date.parse(x.creation_date) - Date.parse(y.creation_date));
    // The day is the one written in the measurement's own local time.
    for (const m of mine) (days[m.creation_date.slice(0, 10)] ||= []).push(entryJson(m));
    return [200, {diaryEvents: Object.keys(days).sort().map((d) => ({date: d, diaryEntries: days[d]}))}];
  }],
  ['GET', '/legal_limits', false, () => [200, limits]],
  ['GET', '/referral_banner', false, (req, b, q, u, host) =>
    [200, opts.referral ? {bannerUrl: `${host}/referral`} : {}]],
  ['GET', '/referral', false, () => page('Invite your friends', 'Share the app with a friend.')],
  ['GET', '/privacy', false, () => page('Privacy policy', 'We keep your e-mail, profile and measurements to run the service.')],
  ['GET', '/terms_use', false, () => page('Terms of use', 'The readings are an estimate and do not replace an official test.')],
  ['GET', '/faq', false, () => page('FAQ', 'Plug the device into the audio jack, wait until it is recognised, then blow.')],
  ['GET', '/maps/api/place/nearbysearch/json', false, (req, b, q) => {
    if (!q.get('key')) return [200, {results: [], status: 'REQUEST_DENIED'}];
    const [lat, lng] = (q.get('location') || '').split(',').map(Number);
    const radius = Number(q.get('radius') || 50000);
    const keyword = (q.get('keyword') || '').toLowerCase();
    if (isNaN(lat) || isNaN(lng)) return [200, {results: [], status: 'INVALID_REQUEST'}];
    const found = places
      .map((p) => ({p, d: distance(lat, lng, p.lat, p.lng)}))
      .filter(({p, d}) => d <= radius && (!keyword || p.name.toLowerCase().includes(keyword) ||
        p.types.some((t) => t.includes(keyword))))
      .sort((x, y) => x.d - y.d).map(({p}) => placeJson(p));
    return [200, {results: found, status: found.length ? 'OK' : 'ZERO_RESULTS'}];
  }],
  ['GET', '/maps/api/place/details/json', false, (req, b, q) => {
    if (!q.get('key')) return [200, {status: 'REQUEST_DENIED'}];
    const p = places.find((x) => x.place_id === q.get('placeid'));
    if (!p) return [200, {status: 'NOT_FOUND'}];
    return [200, {result: Object.assign(placeJson(p), {formatted_address: p.vicinity,
      formatted_phone_number: p.phone, international_phone_number: '+39 ' + p.phone}), status: 'OK'}];
  }],
];

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://' + req.headers.host);
    const host = 'http://' + req.headers.host;
    let status = 404, out = {error: 'not found'}, params;
    const route = routes.find(([method, p]) => {
      params = typeof p === 'string' ? (p === url.pathname ? [] : null) : p.exec(url.pathname);
      return params && method === req.method;
    });
    if (route) {
      const raw = Buffer.concat(chunks);
      let body = raw;
      const auth = /^Token (\S+)$/.exec(req.headers.authorization || '');
      const user = auth ? tokens[auth[1]] : undefined;
      if ((req.headers['content-type'] || '').startsWith('application/json')) {
        try { body = raw.length ? JSON.parse(raw) : {}; } catch (e) { body = null; }
        if (body === null || typeof body !== 'object') [status, out] = [400, {error: 'invalid JSON'}];
      } else if (raw.length === 0) body = {};
      if (status !== 400) {
        out = route[2] && !user ? [401, {error: 'not authenticated'}]
          : route[3](req, body, url.searchParams, user, host, params);
        [status, out] = Array.isArray(out) ? out : [200, out];
      }
    }
    if (out.html !== undefined) {
      res.writeHead(status, {'Content-Type': 'text/html; charset=utf-8'});
      res.end(out.html);
    } else if (out.file) {
      res.writeHead(status, {'Content-Type': out.file.type});
      res.end(out.file.data);
    } else {
      res.writeHead(status, {'Content-Type': 'application/json; charset=utf-8'});
      res.end(JSON.stringify(out));
    }
  });
});

server.listen(Number(opts.port !== undefined ? opts.port : process.env.PORT || 0), '127.0.0.1', () => {
  console.log(`stub server listening on http://127.0.0.1:${server.address().port}`);
});
