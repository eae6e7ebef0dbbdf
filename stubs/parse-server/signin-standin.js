// Local stand-in for the two outside sign-in services that the app talks to, which cannot be
// reached from this machine:
//
//   /facebook   Facebook's login dialog (what the Facebook app or web page does when the SDK's
//               LoginManager opens it) and the Graph API's /me with the profile picture.
//               The Java side is the Facebook SDK stand-in in stubs/java/com/facebook/.
//   /wechat     WeChat's authorization (what the WeChat app does for SendAuth.Req) and WeChat's
//               OAuth web API that SignInTask calls: sns/oauth2/access_token and sns/userinfo
//               (the app's string wechat_api_url points at /wechat/sns/). The Java side is the
//               WeChat SDK stand-in in stubs/java/com/tencent/mm/opensdk/.
//
// Accounts are real records, kept in .run/signin-accounts.json (PARSE_RUN_DIR): an account is
// registered the first time someone signs in with it and found again afterwards. Access tokens are
// the ones that auth/standin-token.js (Parse Server's facebook/wechat auth adapters) accepts:
// lowercase hex HMAC-SHA256(key "local-signin-standin", message = the account id / openid).
//
//   POST /facebook/login {name, email}          -> {userId, token, expires}
//   GET  /facebook/me?access_token=&fields=     -> {id, name, email, picture: {data: {url}}} (the
//                                                  fields asked for, all four by default); 401
//   GET  /facebook/picture/<id>.png?width=&height=   the account's picture (a solid PNG)
//   POST /wechat/authorize {nickname, appid?, scope?}  -> {code, expires_in}: a one-time code
//                                                  (5 min) for that app's access_token call
//   GET  /wechat/sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code
//                                               -> {access_token, expires_in, openid, scope}
//                                                  or {errcode: 40029, errmsg} as WeChat answers
//   GET  /wechat/sns/userinfo?access_token=&openid=  -> {openid, nickname, headimgurl, ...}
//   GET  /wechat/headimg/<openid>.png           the account's head image (a solid PNG)
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const express = require('express');
const { tokenFor, isValid } = require('./auth/standin-token');

const FACEBOOK_TOKEN_DAYS = 60; // a long-lived Facebook user token
const WECHAT_CODE_MS = 5 * 60 * 1000; // WeChat codes are valid for 5 minutes, once
const WECHAT_TOKEN_S = 7200;

// ---- accounts, in a JSON file ------------------------------------------------------------------

function accountStore(file) {
  let data = { facebook: {}, wechat: {} };
  try {
    data = { ...data, ...JSON.parse(fs.readFileSync(file, 'utf8')) };
  } catch (e) {
    if (e.code !== 'ENOENT') console.error(`[signin-standin] ${file} unreadable, starting empty:`, e.message);
  }
  const save = () => {
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.writeFileSync(`${file}.tmp`, JSON.stringify(data, null, 2));
    fs.renameSync(`${file}.tmp`, file);
  };
  return {
    get: (service, id) => (Object.hasOwn(data[service], id) ? data[service][id] : undefined),
    find: (service, test) => Object.values(data[service]).find(test),
    put(service, id, account) {
      data[service][id] = account;
      save();
      return account;
    },
  };
}

const sha256 = text => crypto.createHash('sha256').update(text, 'utf8').digest();

// A Facebook-like numeric id (15 digits), the same for the same e-mail address.
const facebookIdFor = email =>
  '1' + (BigInt('0x' + sha256(email).toString('hex').slice(0, 16)) % 10n ** 14n).toString().padStart(14, '0');

// A WeChat-like openid ("o" + 27 characters): per app and user, the same for the same nickname.
const openIdFor = (appId, nickname) =>
  'o' + sha256(`${appId}\n${nickname}`).toString('base64url').slice(0, 27);

// ---- a solid-colour PNG ------------------------------------------------------------------------

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});

function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}

function chunk(type, body) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(body.length);
  const typed = Buffer.concat([Buffer.from(type, 'ascii'), body]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(typed));
  return Buffer.concat([len, typed, crc]);
}

// width x height pixels of one RGB colour, the colour taken from the account id.
function solidPng(seed, width, height) {
  const [r, g, b] = sha256(seed);
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // 8 bits per channel, RGB, deflate, no filter, no interlace
  const row = Buffer.alloc(1 + 3 * width); // filter byte 0, then the pixels
  for (let x = 0; x < width; x++) row.set([r, g, b], 1 + 3 * x);
  const pixels = Buffer.concat(Array(height).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(pixels)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

const size = (value, fallback) => {
  const n = parseInt(value, 10);
  return Number.isInteger(n) && n > 0 ? Math.min(n, 1024) : fallback;
};

// The origin the client used to reach this server, for URLs handed back to it.
const origin = req => `${req.protocol}://${req.get('host')}`;

const text = value => (typeof value === 'string' ? value.trim() : '');

// ---- Facebook ----------------------------------------------------------------------------------

function facebookRoutes(store) {
  const router = express.Router();
  router.use(express.json(), express.urlencoded({ extended: false }));

  const graphError = (res, status, message, code) =>
    res.status(status).json({ error: { message, type: 'OAuthException', code } });

  // The login dialog: registers the account on first use, finds it afterwards.
  router.post('/login', (req, res) => {
    const name = text(req.body && req.body.name);
    const email = text(req.body && req.body.email).toLowerCase();
    if (!name || !/^[^@\s]+@[^@\s]+$/.test(email)) {
      return graphError(res, 400, 'A name and a valid e-mail address are required.', 100);
    }
    const id = facebookIdFor(email);
    const account = store.get('facebook', id) || store.put('facebook', id, { id, name, email, created: new Date().toISOString() });
    res.json({
      userId: account.id,
      token: tokenFor(account.id),
      expires: new Date(Date.now() + FACEBOOK_TOKEN_DAYS * 86400 * 1000).toISOString(),
    });
  });

  // Graph API /me: the fields asked for (id always) of the token's account.
  router.get('/me', (req, res) => {
    const token = text(req.query.access_token);
    // The token is HMAC(id): find the account it was issued for.
    const account = store.find('facebook', a => isValid({ id: a.id, access_token: token }));
    if (!account) return graphError(res, 401, 'Invalid OAuth access token.', 190);
    const asked = text(req.query.fields)
      ? text(req.query.fields).split(',').map(f => f.trim())
      : ['id', 'name', 'email', 'picture'];
    const out = { id: account.id };
    for (const field of asked) {
      const name = field.split(/[.{]/)[0];
      if (name === 'name' || name === 'email') out[name] = account[name];
      if (name === 'picture') {
        const w = size((/width\((\d+)\)/.exec(field) || [])[1], 50);
        const h = size((/height\((\d+)\)/.exec(field) || [])[1], w);
        out.picture = {
          data: {
            height: h,
            width: w,
            is_silhouette: false,
            url: `${origin(req)}${req.baseUrl}/picture/${account.id}.png?width=${w}&height=${h}`,
          },
        };
      }
    }
    res.json(out);
  });

  router.get('/picture/:file', (req, res) => {
    const id = req.params.file.replace(/\.png$/, '');
    if (!store.get('facebook', id)) return res.status(404).end();
    const w = size(req.query.width, 50);
    res.type('png').send(solidPng(`facebook:${id}`, w, size(req.query.height, w)));
  });

  return router;
}

// ---- WeChat ------------------------------------------------------------------------------------

function wechatRoutes(store) {
  const router = express.Router();
  router.use(express.json(), express.urlencoded({ extended: false }));
  const codes = new Map(); // code -> {openid, appid, scope, expires}

  // What the WeChat app does when the user allows a SendAuth.Req: a one-time code for the app.
  router.post('/authorize', (req, res) => {
    const nickname = text(req.body && req.body.nickname);
    const appid = text(req.body && req.body.appid);
    if (!nickname) return res.status(400).json({ errcode: 41001, errmsg: 'nickname missing' });
    const openid = openIdFor(appid, nickname);
    if (!store.get('wechat', openid)) {
      store.put('wechat', openid, { openid, nickname, appid, created: new Date().toISOString() });
    }
    const code = crypto.randomBytes(16).toString('hex');
    codes.set(code, { openid, appid, scope: text(req.body.scope) || 'snsapi_userinfo', expires: Date.now() + WECHAT_CODE_MS });
    res.json({ code, expires_in: WECHAT_CODE_MS / 1000 });
  });

  // WeChat answers errors with HTTP 200 and {errcode, errmsg}.
  const wxError = (res, errcode, errmsg) => res.json({ errcode, errmsg });

  router.get('/sns/oauth2/access_token', (req, res) => {
    if (req.query.grant_type !== 'authorization_code') return wxError(res, 40002, 'invalid grant_type');
    const code = text(req.query.code);
    const grant = codes.get(code);
    codes.delete(code); // one use only, whatever the outcome
    // A code is for the app that asked for it (when it said which).
    if (!grant || grant.expires < Date.now() || (grant.appid && grant.appid !== text(req.query.appid))) {
      return wxError(res, 40029, 'invalid code');
    }
    res.json({
      access_token: tokenFor(grant.openid),
      expires_in: WECHAT_TOKEN_S,
      openid: grant.openid,
      scope: grant.scope,
    });
  });

  router.get('/sns/userinfo', (req, res) => {
    const openid = text(req.query.openid);
    const account = store.get('wechat', openid);
    if (!account) return wxError(res, 40003, 'invalid openid');
    if (!isValid({ id: openid, access_token: text(req.query.access_token) })) {
      return wxError(res, 40001, 'invalid credential, access_token is invalid or not latest');
    }
    res.json({
      openid,
      nickname: account.nickname,
      sex: 0,
      province: '',
      city: '',
      country: '',
      headimgurl: `${origin(req)}${req.baseUrl}/headimg/${openid}.png`,
      privilege: [],
    });
  });

  router.get('/headimg/:file', (req, res) => {
    const openid = req.params.file.replace(/\.png$/, '');
    if (!store.get('wechat', openid)) return res.status(404).end();
    res.type('png').send(solidPng(`wechat:${openid}`, 132, 132));
  });

  return router;
}

// The two routers, to mount at /facebook and /wechat; accounts in dataFile.
module.exports = function signinStandin({ dataFile }) {
  const store = accountStore(dataFile);
  return { facebook: facebookRoutes(store), wechat: wechatRoutes(store) };
};
