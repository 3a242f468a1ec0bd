(function () {
  for (var e = document.elementFromPoint(innerWidth / 2, 1) || document.body; e; e = e.parentElement) {
    var m = getComputedStyle(e).backgroundColor.match(/[\d.]+/g);
    if (m && (m.length < 4 || +m[3] > 0)) return m.slice(0, 3).join(',');
  }
  return '';
})()
