// Transport to the app: the web message listener where present, else the legacy interface.
window.__tbbSend = function (m) {
  if (window.TbbNative && TbbNative.postMessage) TbbNative.postMessage(m);
  else if (window[''] && window[''].call) window[''].call(m);
};
