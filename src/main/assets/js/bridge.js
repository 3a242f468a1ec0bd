// window.flutter_inappwebview.callHandler(name, ...args) -> Promise, settled by _done(id, ok, value).
if (!window.flutter_inappwebview) (function () {
  var seq = 0, waiting = {};
  window.flutter_inappwebview = {
    callHandler: function (name) {
      var args = Array.prototype.slice.call(arguments, 1);
      return new Promise(function (resolve, reject) {
        var id = ++seq;
        waiting[id] = [resolve, reject];
        window.__tbbSend(JSON.stringify({ name: name, args: JSON.stringify(args), id: id }));
      });
    },
    _done: function (id, ok, value) {
      var w = waiting[id];
      if (!w) return;
      delete waiting[id];
      (ok ? w[0] : w[1])(value);
    }
  };
})();
