/* Injected by HubFragment on task pages ("javascript:" + this file), so: no line comments, every
   statement ends with a semicolon, and no percent or hash signs. It reads the task from the
   element carrying data-task-id: data-task-type (the type name), data-acquire (acquire time,
   epoch seconds) and data-aet (allotted time, seconds). HubFragment.onTaskInfo hands acquire to
   Task(type, id, acquire) and aet to DisplayUtils.buildKey, which both take milliseconds, so both
   are posted in milliseconds. A page whose text says the task has expired is reported instead. */
(function () {
    var body = document.body;
    if (!body) {
        return;
    }
    if (/task has expired/i.test(body.innerText || body.textContent || '')) {
        RA.postTaskExpired();
        return;
    }
    var el = document.querySelector('[data-task-id]');
    if (!el) {
        return;
    }
    var info = {
        acquire: Math.round(1000 * (parseFloat(el.getAttribute('data-acquire')) || 0)),
        aet: Math.round(1000 * (parseFloat(el.getAttribute('data-aet')) || 0)),
        taskId: el.getAttribute('data-task-id'),
        type: el.getAttribute('data-task-type') || '',
        url: location.href
    };
    RA.postTaskInfo(JSON.stringify(info));
})();
