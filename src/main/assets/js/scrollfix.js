// The page stays scrollable after load.
function unlock() {
  [document.documentElement, document.body].forEach(function (e) {
    if (e && getComputedStyle(e).overflowY === 'hidden') e.style.overflowY = 'auto';
  });
}
unlock();
window.addEventListener('load', unlock);
