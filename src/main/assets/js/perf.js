// Page boost: images decode off the main thread and load lazily.
document.addEventListener('DOMContentLoaded', function () {
  Array.prototype.forEach.call(document.images, function (i) {
    if (!i.getAttribute('loading')) i.loading = 'lazy';
    i.decoding = 'async';
  });
});
