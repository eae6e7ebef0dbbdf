// Local auth adapter for "facebook" (ParseFacebookUtils): accepts tokens of the sign-in stand-in,
// see standin-token.js. Configured in config.js under auth.facebook.
'use strict';
module.exports = require('./standin-token').adapter('facebook');
