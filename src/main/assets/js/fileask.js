// Before a file input opens, the app asks for media permission; then the input opens.
document.addEventListener('click', function (e) {
  var t = e.target;
  if (!t || t.tagName !== 'INPUT' || t.type !== 'file' || t.__asked) return;
  e.preventDefault();
  e.stopImmediatePropagation();
  window.flutter_inappwebview.callHandler('askFiles').then(function () {
    t.__asked = true;
    t.click();
    t.__asked = false;
  });
}, true);
