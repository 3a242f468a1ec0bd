// Login forms: stage what is submitted, fill the form from the saved logins.
var H = window.flutter_inappwebview, pw = document.querySelector('input[type=password]');
if (H && pw) {
  var f = pw.form || document;
  var user = f.querySelector('input[type=email],input[type=text],input[type=tel],input:not([type])');
  f.addEventListener('submit', function () {
    if (user && user.value && pw.value) H.callHandler('credStage', { u: user.value, p: pw.value });
  }, true);
  H.callHandler('getCreds').then(function (list) {
    if (!list || !list.length) return;
    var typed = user ? user.value : '';
    var c = list.filter(function (x) { return x.u === typed; })[0] || list[0];
    [[user, c.u], [pw, c.p]].forEach(function (p) {
      if (!p[0]) return;
      p[0].value = p[1];
      p[0].dispatchEvent(new Event('input', { bubbles: true }));
    });
  });
}
