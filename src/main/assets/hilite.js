/* Run by QueryBarView after "var hilites=<json string>;", where the JSON is a list of
   {term, color, textColor}. Removes the previous highlights, then wraps each case-insensitive
   match of each term in the page text in a span with that background and text colour. Loaded as
   a "javascript:" URL, so: no line comments, semicolons everywhere, no percent or hash signs. */
(function () {
    var items;
    try {
        items = JSON.parse(hilites);
    } catch (e) {
        return;
    }
    var doc = document;
    var old = doc.querySelectorAll('span.ra-hilite');
    for (var i = 0; i < old.length; i++) {
        var parent = old[i].parentNode;
        parent.replaceChild(doc.createTextNode(old[i].textContent), old[i]);
        parent.normalize();
    }
    if (!doc.body) {
        return;
    }
    for (var j = 0; j < items.length; j++) {
        var item = items[j];
        var term = (item.term || '').toLowerCase();
        if (!term) {
            continue;
        }
        var walker = doc.createTreeWalker(doc.body, NodeFilter.SHOW_TEXT, null, false);
        var nodes = [];
        var node;
        while ((node = walker.nextNode())) {
            nodes.push(node);
        }
        for (var k = 0; k < nodes.length; k++) {
            var text = nodes[k];
            var owner = text.parentNode;
            if (!owner || /^(SCRIPT|STYLE|TEXTAREA|NOSCRIPT)$/.test(owner.nodeName) || owner.className === 'ra-hilite') {
                continue;
            }
            var at = text.nodeValue.toLowerCase().indexOf(term);
            while (at >= 0) {
                var match = text.splitText(at);
                text = match.splitText(term.length);
                var span = doc.createElement('span');
                span.className = 'ra-hilite';
                span.style.backgroundColor = item.color;
                span.style.color = item.textColor;
                match.parentNode.replaceChild(span, match);
                span.appendChild(match);
                at = text.nodeValue.toLowerCase().indexOf(term);
            }
        }
    }
})();
