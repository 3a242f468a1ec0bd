// Pull-to-refresh only at the top of the page; touches pause the app's tick.
var H = window.flutter_inappwebview, atTop = null;
function ptr() {
  var t = (window.scrollY || document.documentElement.scrollTop) <= 0;
  if (t !== atTop) { atTop = t; H.callHandler('ptr', t); }
}
window.addEventListener('scroll', ptr, { passive: true });
ptr();
document.addEventListener('touchstart', function () { H.callHandler('touch', true); }, { passive: true });
['touchend', 'touchcancel'].forEach(function (n) {
  document.addEventListener(n, function () { H.callHandler('touch', false); }, { passive: true });
});
