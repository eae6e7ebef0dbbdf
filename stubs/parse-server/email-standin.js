// Local e-mail adapter of the local Parse Server: stands in for a mail service (Mailgun, SES, ...),
// which this machine has none of. It sends no mail: each message Parse Server would send (password
// reset, e-mail verification) is appended to a log file, by default .run/mail.log, one JSON object
// a line: {"date": ISO time, "to", "subject", "text"} (the text holds the reset link).
// Configured in config.js as emailAdapter, with appName and publicServerURL.
'use strict';

const fs = require('fs');
const path = require('path');

// Parse Server's MailAdapter interface (loadAdapter calls this with the configured options).
module.exports = function emailStandin(options = {}) {
  const file = options.file || path.join(process.env.PARSE_RUN_DIR || path.join(__dirname, '.run'), 'mail.log');
  return {
    sendMail({ to, subject, text }) {
      const line = JSON.stringify({ date: new Date().toISOString(), to, subject, text }) + '\n';
      fs.mkdirSync(path.dirname(file), { recursive: true });
      return fs.promises.appendFile(file, line);
    },
  };
};
