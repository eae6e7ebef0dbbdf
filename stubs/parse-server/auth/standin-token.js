// Sign-in tokens of the local stand-ins for Facebook and WeChat.
//
// The real Facebook and WeChat services cannot be reached from this machine, so the sign-in
// stand-in service (signin-standin.js) issues tokens that this server can check offline:
//
//   access_token = lowercase hex of HMAC-SHA256(key "local-signin-standin", message = authData.id)
//
// Shell: printf %s "$ID" | openssl dgst -sha256 -hmac local-signin-standin
'use strict';

const crypto = require('crypto');
// The Parse SDK that parse-server itself uses (installed with it), for Parse.Error.
const Parse = require('parse/node').Parse;

const SECRET = 'local-signin-standin';

function tokenFor(id) {
  return crypto.createHmac('sha256', SECRET).update(String(id), 'utf8').digest('hex');
}

function isValid(authData) {
  if (!authData || typeof authData.id !== 'string' || authData.id === '') return false;
  if (typeof authData.access_token !== 'string') return false;
  const expected = Buffer.from(tokenFor(authData.id), 'utf8');
  const given = Buffer.from(authData.access_token.toLowerCase(), 'utf8');
  return given.length === expected.length && crypto.timingSafeEqual(given, expected);
}

// An auth adapter in Parse Server's module form (validateAuthData & co), for one provider name.
function adapter(provider) {
  const check = authData => {
    if (!isValid(authData)) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `${provider} auth is invalid for this user.`);
    }
  };
  return {
    // Called on sign-up, login and link with the client's authData ({id, access_token, ...}).
    validateAuthData(authData) {
      check(authData);
      return Promise.resolve();
    },
    // The real adapters ask the provider whether the token belongs to the app; nothing to ask here.
    validateAppId() {
      return Promise.resolve();
    },
    // Parse Server calls this as a method of the adapter it built for the provider name. For
    // "wechat" that object is its built-in WeChat adapter, whose beforeFind (not replaceable
    // through the `auth` option) trades a code for a token at api.weixin.qq.com. Replace it on
    // this instance by the offline check, so no request leaves the machine.
    validateOptions() {
      this.beforeFind = authData => check(authData);
    },
    // Keep the stored authData as it is in responses (the built-in WeChat one strips it to {id}).
    afterFind(authData) {
      return authData;
    },
  };
}

module.exports = { SECRET, tokenFor, isValid, adapter };
