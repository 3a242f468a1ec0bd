// Scrollbars hidden.
var s = document.createElement('style');
s.textContent = '::-webkit-scrollbar{display:none}html,body{scrollbar-width:none}';
document.head.appendChild(s);
