// The local node host of the app's backend, started by parse-local.sh (`node server.js`, in .run/).
// One express app on 127.0.0.1:PARSE_PORT (1337) serves:
//   /parse                 the Parse Server, with config.js as its options
//   /facebook, /wechat     local stand-ins for Facebook's and WeChat's sign-in services
//                          (signin-standin.js)
'use strict';

const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const config = require('./config');
const signinStandin = require('./signin-standin');

async function main() {
  const parseServer = new ParseServer(config);
  await parseServer.start();

  const app = express();
  app.disable('x-powered-by');
  app.use(config.mountPath, parseServer.app);
  const runDir = path.resolve(process.env.PARSE_RUN_DIR || path.join(__dirname, '.run'));
  const standin = signinStandin({ dataFile: path.join(runDir, 'signin-accounts.json') });
  app.use('/facebook', standin.facebook);
  app.use('/wechat', standin.wechat);

  const server = await new Promise((resolve, reject) => {
    const s = app.listen(config.port, config.host, error => (error ? reject(error) : resolve(s)));
  });
  parseServer.server = server; // closed by parseServer.handleShutdown

  let stopping = false;
  const shutdown = () => {
    if (stopping) return;
    stopping = true;
    console.log('Termination signal received. Shutting down.');
    server.closeAllConnections();
    setTimeout(() => process.exit(0), 3000).unref();
    parseServer.handleShutdown().then(() => process.exit(0), () => process.exit(1));
  };
  process.on('SIGTERM', shutdown);
  process.on('SIGINT', shutdown);

  const base = `http://${config.host}:${config.port}`;
  console.log(`[${process.pid}] parse-server running on ${config.serverURL}; ` +
    `sign-in stand-ins on ${base}/facebook/ and ${base}/wechat/`);
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
