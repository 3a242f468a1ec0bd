// No overscroll bounce on the page.
(function () {
  var s = document.createElement('style');
  s.textContent = 'html,body{overscroll-behavior:none}';
  (document.head || document.documentElement).appendChild(s);
})();
