// One-time warm-up: fetch a handful of the page's same-origin links, then tell the app.
(function () {
  var seen = {}, jobs = [];
  Array.prototype.forEach.call(document.querySelectorAll('a[href]'), function (a) {
    var u = a.href.split('#')[0];
    if (jobs.length >= 6 || a.origin !== location.origin || seen[u] || u === location.href) return;
    seen[u] = 1;
    jobs.push(fetch(u, { credentials: 'same-origin' }).catch(function () {}));
  });
  Promise.all(jobs).then(function () {
    if (window.flutter_inappwebview) window.flutter_inappwebview.callHandler('warm');
  });
})();
