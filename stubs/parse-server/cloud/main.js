// Cloud code of the local Parse Server that stands in for the app's hosted backend.
//
// Only what the app needs from the backend and never writes itself:
//   1. the cloud function nextSceneId (ParseRepository.nextSceneId, NewGroupFragment): a new
//      group/scene id. BleSceneTask & co parse its first 6 characters as 3 hex bytes.
//   2. the Product catalogue (LightingQueries.getCategory(acronym), fetchAllHubs): one row per
//      device type, seeded at start when missing.
//   3. _User.rids.normal (LightingQueries.getNormalRid): the phone's rid in BLE commands, which
//      C2MeCommander parses as 6 hex digits (rid.substring(i*2, i*2+2) for i = 0..2).
//   4. a new user's first Location and _User.currentLocation pointing at it (HomeFragment,
//      DevicesFragment and MainActivity.connectToMqtt read it as soon as MainActivity opens; the
//      app only makes further locations, from Home).
'use strict';

const MASTER = { useMasterKey: true };

// ---------------------------------------------------------------------------------------------
// 1. nextSceneId: 6 hex digits from an atomic counter (Counter row "sceneId"), skipping ids that
//    a Group already holds. Unique per call; the counter restarts with the database (reset).
const SCENE_COUNTER = 'sceneId';
const HEX6_LIMIT = 0x1000000;

const hex6 = n => n.toString(16).toUpperCase().padStart(6, '0');

async function counterRow(name) {
  let row = await new Parse.Query('Counter').equalTo('name', name).first(MASTER);
  if (!row) {
    row = new Parse.Object('Counter');
    row.set('name', name);
    row.set('value', 0);
    row.setACL(new Parse.ACL()); // master key only
    await row.save(null, MASTER);
  }
  return row;
}

async function groupIdTaken(id) {
  const n = await new Parse.Query('Group').equalTo('groupId', id).count(MASTER);
  return n > 0;
}

Parse.Cloud.define('nextSceneId', async () => {
  const row = await counterRow(SCENE_COUNTER);
  for (let tries = 0; tries < 1000; tries++) {
    row.increment('value'); // one UPDATE ... value = value + 1: atomic across callers
    await row.save(null, MASTER);
    const value = row.get('value');
    if (value >= HEX6_LIMIT) {
      throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'nextSceneId: all 6-hex-digit ids are used');
    }
    const id = hex6(value);
    if (!(await groupIdTaken(id))) return id;
  }
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'nextSceneId: no free id found');
});

// ---------------------------------------------------------------------------------------------
// 3. _User.rids.normal: a fresh random 6-hex-digit rid, unique among users, given to every new
//    user (sign-up, anonymous, facebook, wechat) and to any saved user that lacks one. Clients
//    cannot change it.
const randomHex6 = () => hex6(require('crypto').randomInt(1, HEX6_LIMIT));

async function freshRid() {
  for (let tries = 0; tries < 100; tries++) {
    const rid = randomHex6();
    const n = await new Parse.Query(Parse.User).equalTo('rids.normal', rid).count(MASTER);
    if (n === 0) return rid;
  }
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'no free rid found');
}

Parse.Cloud.beforeSave(Parse.User, async req => {
  const user = req.object;
  if (req.original && !req.master && user.dirty('rids')) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'rids is set by the server');
  }
  const rids = user.get('rids');
  if (!req.original || !rids || typeof rids.normal !== 'string') {
    // On sign-up whatever the client sent is replaced.
    const kept = req.original && rids && typeof rids === 'object' ? rids : {};
    user.set('rids', Object.assign({}, kept, { normal: await freshRid() }));
  }
  if (!req.original) await giveFirstLocation(user);
});

// ---------------------------------------------------------------------------------------------
// 4. A new user's first Location, made in the beforeSave (so that the sign-up / log-in answer
//    already carries currentLocation) and given its owner in the afterSave (the user has no
//    objectId before). Named and filled as the app fills a new one (NewLocationFragment's default
//    name, AppUtils.generateDeviceId(8), UploadVenueTask's 0,0 fallback).
const ID_CHARS = 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
const localId = () =>
  Array.from({ length: 8 }, () => ID_CHARS[require('crypto').randomInt(ID_CHARS.length)]).join('');

async function giveFirstLocation(user) {
  if (user.get('currentLocation')) return;
  const location = new Parse.Object('Location');
  location.set({
    name: 'My Place',
    isDeleted: false,
    localId: localId(),
    gps: new Parse.GeoPoint(0, 0),
  });
  await location.save(null, MASTER);
  user.set('currentLocation', location);
}

Parse.Cloud.afterSave(Parse.User, async req => {
  if (req.original) return;
  const first = req.object.get('currentLocation');
  if (!first) return;
  // A copy by id: the answer to the client carries the location as the beforeSave left it.
  const location = await new Parse.Query('Location').get(first.id, MASTER);
  if (location.get('owner')) return;
  location.set('owner', Parse.User.createWithoutData(req.object.id));
  await location.save(null, MASTER);
});

// ---------------------------------------------------------------------------------------------
// 2. The Product catalogue: the device types the app knows (model/Product.java), with the names
//    it shows (english/chinese), its on/off button labels, the sort order and an image.
const CATALOGUE = [
  // acronym, english, chinese, onEnglish, offEnglish, onChinese, offChinese, colour of the image
  ['SWT', 'Switch', '开关', 'On', 'Off', '开', '关', [0x42, 0x85, 0xf4]],
  ['SKT', 'Socket', '插座', 'On', 'Off', '开', '关', [0x34, 0xa8, 0x53]],
  ['LCK', 'Lock', '门锁', 'Unlock', 'Lock', '开锁', '上锁', [0x8e, 0x24, 0xaa]],
  ['LVT', 'Track light', '轨道灯', 'On', 'Off', '开', '关', [0xff, 0x98, 0x00]],
  ['DMB', 'Dimmer', '调光器', 'On', 'Off', '开', '关', [0xfb, 0xbc, 0x05]],
  ['DMD', 'Dimmer, dimmable', '可调光调光器', 'On', 'Off', '开', '关', [0xf9, 0xa8, 0x25]],
  ['CLW', 'Ceiling light, white', '白光吸顶灯', 'On', 'Off', '开', '关', [0xee, 0xee, 0xee]],
  ['CLD', 'Ceiling light, dimmable', '可调光吸顶灯', 'On', 'Off', '开', '关', [0xbd, 0xbd, 0xbd]],
  ['RGB', 'RGB light', '彩光灯', 'On', 'Off', '开', '关', [0xe9, 0x1e, 0x63]],
  ['RGD', 'RGB light, dimmable', '可调光彩光灯', 'On', 'Off', '开', '关', [0xc2, 0x18, 0x5b]],
  ['TND', 'Tunable white light, dimmable', '可调光色温灯', 'On', 'Off', '开', '关', [0x00, 0xac, 0xc1]],
  ['TNL', 'Tunable white light', '色温灯', 'On', 'Off', '开', '关', [0x00, 0x83, 0x8f]],
  // The app calls it a motion sensor (Product.isMotionSensor) but drives it as a curtain motor
  // (CurtainFragment; "calibrate curtain", "stop curtain" in AppUtils).
  ['MOT', 'Curtain motor', '窗帘电机', 'Open', 'Close', '打开', '关闭', [0x79, 0x55, 0x48]],
];
const ACRONYMS = CATALOGUE.map(row => row[0]);

// A small solid-colour PNG (RGB, 8 bit), made here so that no binary file is kept in the repo.
function solidPng(size, [r, g, b]) {
  const zlib = require('zlib');
  const crcTable = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
  });
  const crc32 = buf => {
    let c = 0xffffffff;
    for (const byte of buf) c = crcTable[(c ^ byte) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
  };
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0);
  header.writeUInt32BE(size, 4);
  header[8] = 8; // bit depth
  header[9] = 2; // colour type RGB
  const line = Buffer.alloc(1 + size * 3); // filter byte 0, then the pixels
  for (let x = 0; x < size; x++) line.set([r, g, b], 1 + x * 3);
  const pixels = Buffer.concat(Array.from({ length: size }, () => line));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(pixels)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

async function seedCatalogue() {
  const existing = await new Parse.Query('Product').containedIn('acronym', ACRONYMS).limit(1000).find(MASTER);
  const have = new Set(existing.map(p => p.get('acronym')));
  const readOnly = new Parse.ACL();
  readOnly.setPublicReadAccess(true); // a catalogue: everyone reads, only the master key writes
  for (const [index, row] of CATALOGUE.entries()) {
    const [acronym, english, chinese, onEnglish, offEnglish, onChinese, offChinese, colour] = row;
    if (have.has(acronym)) continue;
    const image = new Parse.File(`${acronym}.png`, [...solidPng(64, colour)], 'image/png');
    await image.save(MASTER);
    const product = new Parse.Object('Product');
    product.set({ acronym, english, chinese, onEnglish, offEnglish, onChinese, offChinese, order: index + 1, image });
    product.setACL(readOnly);
    await product.save(null, MASTER);
  }
  await counterRow(SCENE_COUNTER); // made once here, so that concurrent first calls share one row
}

// Parse.File.save goes over HTTP to serverURL even with directAccess, so the seeding waits until
// the server answers /health (it starts listening only after this file has been loaded).
function whenServing(url, timeoutMs) {
  const http = require('http');
  const deadline = Date.now() + timeoutMs;
  return new Promise((resolve, reject) => {
    const poll = () => {
      const retry = () =>
        Date.now() > deadline ? reject(new Error(`${url} did not answer`)) : setTimeout(poll, 50);
      http
        .get(url, res => {
          res.resume();
          if (res.statusCode === 200) resolve();
          else retry();
        })
        .on('error', retry);
    };
    poll();
  });
}

whenServing(`${Parse.serverURL.replace(/\/$/, '')}/health`, 120000)
  .then(seedCatalogue)
  .then(() => console.log('[cloud] Product catalogue ready'))
  .catch(e => console.error('[cloud] seeding the Product catalogue failed:', e));
