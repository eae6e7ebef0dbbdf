// Parse Server options of the local Parse Server that stands in for the app's hosted backend.
//
// server.js (started by parse-local.sh as `node server.js`) require()s this file, gives it to
// ParseServer and serves that at mountPath on host:port. Every value can be changed through the
// environment; the defaults match the app's strings (src/main/res/values/strings.xml:
// parse_app_id, client_key, parse_server_sg_url / parse_server_cn_url).
'use strict';

const fs = require('fs');
const path = require('path');

const env = (name, fallback) => process.env[name] || fallback;

const HERE = __dirname;
const RUN_DIR = path.resolve(env('PARSE_RUN_DIR', path.join(HERE, '.run')));
const PORT = Number(env('PARSE_PORT', '1337'));
const PG_PORT = Number(env('PARSE_PG_PORT', '5432'));
const DB_NAME = env('PARSE_DB_NAME', 'parse');
const DB_USER = env('PARSE_DB_USER', 'parse');
const DB_PASS = env('PARSE_DB_PASS', 'parse');

// @parse/fs-files-adapter stores uploads in ./files of the working directory: run in .run/ (the
// script starts node there already; this covers a start by hand from elsewhere).
fs.mkdirSync(RUN_DIR, { recursive: true });
process.chdir(RUN_DIR);

module.exports = {
  appId: env('PARSE_APP_ID', 'lighting-test'),
  clientKey: env('PARSE_CLIENT_KEY', 'test-client-key'),
  masterKey: env('PARSE_MASTER_KEY', 'test-master-key'),
  databaseURI: `postgres://${DB_USER}:${DB_PASS}@127.0.0.1:${PG_PORT}/${DB_NAME}`,
  serverURL: `http://127.0.0.1:${PORT}/parse`,
  host: '127.0.0.1', // loopback only (parse-server's default is 0.0.0.0)
  port: PORT,
  mountPath: '/parse',

  // nextSceneId, the Product catalogue (seeded at start), _User.rids.
  cloud: path.join(HERE, 'cloud', 'main.js'),

  // Sign-in: username/password and anonymous are built in. "facebook" (ParseFacebookUtils) and
  // "wechat" (SignInTask) use local adapters that accept the sign-in stand-ins' tokens
  // (auth/standin-token.js) instead of asking Facebook or WeChat.
  enableAnonymousUsers: true,
  auth: {
    facebook: { module: path.join(HERE, 'auth', 'facebook.js') },
    wechat: { module: path.join(HERE, 'auth', 'wechat.js') },
  },

  // The app creates its classes (Location, Share, Control, Group, Device, Gateway, Audit) by
  // saving objects; parse-server 9 forbids that by default.
  allowClientClassCreation: true,

  // Users are readable by other signed-in users (public read ACL), as on the app's backend: the
  // share screen lists each visitor by the name of the user owning the visitor's location.
  // parse-server 9 makes new users private by default.
  enforcePrivateUsers: false,

  // Password reset (ParseUser.requestPasswordReset): the reset link is built on publicServerURL and
  // the local e-mail adapter appends the message to .run/mail.log instead of sending it.
  appName: 'Lighting',
  publicServerURL: `http://127.0.0.1:${PORT}/parse`,
  emailAdapter: {
    module: path.join(HERE, 'email-standin.js'),
    options: { file: path.join(RUN_DIR, 'mail.log') },
  },

  // Files (avatars, location images, the catalogue's images) on disk, in .run/files/.
  filesAdapter: { module: '@parse/fs-files-adapter' },

  logsFolder: path.join(RUN_DIR, 'logs'),
  logLevel: env('PARSE_LOG_LEVEL', 'warn'),
};
