// Local auth adapter for "wechat" (SignInTask: ParseUser.logInWithInBackground("wechat",
// {access_token, id})): accepts tokens of the sign-in stand-in, see standin-token.js.
// Configured in config.js under auth.wechat.
'use strict';
module.exports = require('./standin-token').adapter('wechat');
